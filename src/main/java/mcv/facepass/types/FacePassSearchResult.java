package mcv.facepass.types;

/**
 * One hit of a group search (only in signatures of search/compare1xN, which the app never calls).
 */
public class FacePassSearchResult {
}
