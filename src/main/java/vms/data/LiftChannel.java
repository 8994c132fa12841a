/*
 * One lift channel, flattened by VmsSettings.loadLiftBoards together with its board's ID and MAC
 * address.
 */
package vms.data;

public class LiftChannel {
    public String boardId;
    public String macAddress;
    public String levelId;
    public String levelNo;
    public String channelNo;

    public String getLevelNo() {
        return levelNo;
    }
}
