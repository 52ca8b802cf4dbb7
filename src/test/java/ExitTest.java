import org.junit.After;
import org.junit.Test;

// Exit, from the main menu's item and by the Exit command, ends the MIDlet.
public class ExitTest {

    @After
    public void stop() {
        Phone.stop();
    }

    @Test
    public void theExitItemEndsTheMIDlet() {
        Phone.start();
        Phone.press('2', '5');
        Phone.waitFor("the MIDlet's end", () -> !Phone.running());
    }

    @Test
    public void theExitCommandEndsTheMIDlet() {
        Phone.start();
        Phone.command(SquashCanvas.exitCommand);
        Phone.waitFor("the MIDlet's end", () -> !Phone.running());
    }
}
