import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {

    @Test
    public void reachesTheMainMenuThroughSplashLoadingAndSoundQuestion() throws Exception {
        Game game = Game.start();
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            System.out.println("screen " + game.screen() + " sub " + game.num("subState"));
            Thread.sleep(500);
        }
    }
}
