package app.admin.menu;

import androidx.fragment.app.Fragment;

/**
 * Admin login of the door-access platform (host _face_AdminActivity): the TA admin login (password
 * or face, app-version check, device activation) whose successful login opens the Access admin
 * menu. The admin's email is kept in prefs "adminEmail" for the contact-us mail.
 */
public class AdminLoginFragment extends admin.login.AdminLoginFragment {

    @Override
    public Fragment createMenuFragment() {
        if (adminEmail != null) {
            prefs.edit().putString("adminEmail", adminEmail).apply();
        }
        return new AdminMenuFragment();
    }
}
