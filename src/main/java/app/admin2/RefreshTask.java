/*
 * Empties the user list and refreshes its adapter, starts loadUsers, then stops the swipe-refresh
 * indicator.
 */
package app.admin2;

public class RefreshTask implements Runnable
{
    public final UserListFragment owner;
    
    public RefreshTask(UserListFragment fragment)
    {
        this.owner = fragment;
    }
    
    @Override
    public void run()
    {
        owner.users.clear();
        owner.userAdapter.notifyDataSetChanged();
        owner.loadUsers();
        owner.swipeRefresh.setRefreshing(false);
    }
}
