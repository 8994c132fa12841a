package vms.data;

/**
 * The visitor whose code or face was just looked up (reply of getVisitorQF). The scanners fill it
 * and store it on VMSHomeActivity, and the check-in, entry and check-out requests and the result
 * screens read it from there.
 * visitDateTime and departDateTime are "HH:mm:ss, yyyy-MM-dd" (time first); departDateTime stays
 * null when the visit has no departure yet.
 */
public class HelperState {
    public String visitationId;
    public String visitorName;
    public String hostName;
    public String company;
    public String unit;
    public String visitType;
    public String checkOut;
    public String visitDateTime;
    public String departDateTime;
    public String status;
}
