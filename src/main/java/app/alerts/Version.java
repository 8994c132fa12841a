/*
 * Holds a dotted version string and compares, equates and hashes it by the integer value of each
 * dot-separated part, so that trailing zeros make no difference to any of the three.
 */
package app.alerts;

public class Version implements Comparable<Version>{
    public String version;

    @Override
    public int compareTo(Version that){
        if (that == null) {
            return 1;
        }

        String[] thisParts = this.version.split("\\.");
        String[] thatParts = that.version.split("\\.");

        // Missing trailing parts count as zero.
        int length = Math.max(thisParts.length, thatParts.length);
        for (int i = 0; i < length; i++) {
            // parseInt throws on a non-numeric part such as "1.0-rc"; an empty part counts as zero.
            int thisPart = i < thisParts.length && !thisParts[i].isEmpty() ? Integer.parseInt(thisParts[i]) : 0;
            int thatPart = i < thatParts.length && !thatParts[i].isEmpty() ? Integer.parseInt(thatParts[i]) : 0;
            if(thisPart < thatPart){
                return -1;
            }
            if(thisPart > thatPart){
                return 1;
            }
        }
        return 0;

    }

    public Version(String version){
        if(version == null){
            throw new IllegalArgumentException("Version can not be null");
        }
        this.version = version;

    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // This is an exact class match, so an instance of a subclass never equals a Version.
        if (o == null || (Version.class != o.getClass())) {
            return false;
        }
        Version that = (Version) o;
        return this.compareTo(that) == 0;
    }

    @Override
    public int hashCode() {
        String[] parts = this.version.split("\\.");
        // Trailing zero parts are skipped so that equal versions hash alike.
        int end = parts.length;
        while (end > 0 && partValue(parts[end - 1]) == 0) {
            end--;
        }
        // For "1.2.0" the loop stops after "2": 31 * (31 * 1 + 1) + 2 = 994, which is the same
        // hash as "1.2".
        int hash = 1;
        for (int i = 0; i < end; i++) {
            hash = 31 * hash + partValue(parts[i]);
        }
        return hash;
    }

    /**
     * Empty parts count as zero, as in compareTo. A non-numeric part falls back to its string hash
     * instead of throwing.
     */
    private static int partValue(String part) {
        if (part.isEmpty()) {
            return 0;
        }
        try {
            return Integer.parseInt(part);
        } catch (NumberFormatException e) {
            return part.hashCode();
        }
    }
}
