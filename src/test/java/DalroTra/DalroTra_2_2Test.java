package DalroTra;

/* Tytéž úlohy pro MIDlet DalroTra_2_2, který jde přes PasswordRecordStore. */
public class DalroTra_2_2Test extends DalroTra_2Test {

    /**
     * Used by spust() both as the --id and in the class name.
     */
    protected String nazevMIDletu() {
        return "DalroTra_2_2";
    }
}
