/**
 * Entry point that passes all command line arguments unchanged to the incrementalTCG Main.
 */
public class Main {
    public static void main(String[] args) {
        main.scala.incrementalTCG.main.Main.main(args);
    }
}
