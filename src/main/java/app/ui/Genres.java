package app.ui;

/** Maps the job's category code to the genre index of the clip prompt. */
public final class Genres {
    private Genres() {
    }

    /** Category 1 podcast, 2 movies, 3 gaming give 0, 1, 2; every other code (4 other) gives 3. */
    public static int ordinal(int category) {
        switch (category) {
            case 1:
                return 0;
            case 2:
                return 1;
            case 3:
                return 2;
            default:
                return 3;
        }
    }
}
