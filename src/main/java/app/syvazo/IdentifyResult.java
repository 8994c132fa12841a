/*
 * Result of an identification, holding the matched person id as text.
 */
package app.syvazo;

public class IdentifyResult {

    public IdentifyResult(String id, int score) {
        this.personId = id;
    }

    public String personId;
}
