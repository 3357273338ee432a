package DalroTra;

/* Totéž pro MIDlet DalroTra_2_2. */
public class BezPristupu_2_2Test extends BezPristupuTest {

    /**
     * spust() reads nazevMIDletu() from this object.
     */
    protected DalroTra_2Test ulohy() {
        return new DalroTra_2_2Test();
    }
}
