package cz.renrotix.classes;

/**
 * A date as the API sends it: {date}, the text in the form "yyyy-MM-dd HH:mm:ss".
 */
public class MyDateTime {
    /**
     * It is kept as raw text and nothing here parses it.
     */
    String date;

    public String getDate() {
        return date;
    }

}
