package calvidex.it.ersalute;

import org.junit.Test;

/**
 * The README's start: launches ErApplication and MainActivity and leaves target/start.png and
 * target/start.txt (the visible texts). Not part of the test run (its name matches no test pattern).
 */
public class StartApp extends AppHarness {
    @Test
    public void start() throws Exception {
        launch();
        screenshot("start");
        System.out.println("Screen: target/start.png\nTexts:\n" + String.join("\n", visibleTexts()));
    }
}
