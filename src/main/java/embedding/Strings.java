package embedding;

public final class Strings {
    private Strings() {}

    /** first followed by second; a null second reads "null". */
    public static String concat(String first, String second) {
        return first + second;
    }
}
