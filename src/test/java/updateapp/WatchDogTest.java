/*
 * Each case runs WatchDog in a child JVM. It then checks the exit status: non-zero when nothing
 * renews the deadline, 0 when the deadline keeps moving. A child process is needed because
 * WatchDog calls System.exit, which would end the test JVM.
 */
package updateapp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;

class WatchDogTest
{

    //JVM hija: sin argumentos deja vencer el plazo; con uno lo mueve durante 3 s y termina con 0
    public static void main(String[] args) throws InterruptedException
    {
        // With no arguments, main returns at once, but the non-daemon WatchDog thread keeps the
        // JVM up until its check, about a second later, calls System.exit(1).
        WatchDog watchDog = new WatchDog(System.currentTimeMillis() + 500);
        watchDog.start();
        if (args.length > 0)
        {
            for (int i = 0; i < 15; i++)
            {
                Thread.sleep(200);
                // The deadline is renewed every 200 ms to 500 ms ahead, so it never passes. After
                // 15 rounds (3 s) the child exits with 0.
                watchDog.setTempo(System.currentTimeMillis() + 500);
            }
            System.exit(0);
        }
    }

    private int ejecutar(String... args) throws Exception
    {
        String[] comando = new String[4 + args.length];
        comando[0] = System.getProperty("java.home") + "/bin/java";
        comando[1] = "-cp";
        comando[2] = System.getProperty("java.class.path");
        comando[3] = WatchDogTest.class.getName();
        System.arraycopy(args, 0, comando, 4, args.length);
        Process p = new ProcessBuilder(comando).inheritIO().start();
        boolean termino = p.waitFor(30, TimeUnit.SECONDS);
        // destroyForcibly has no effect on a child that already ended; it only kills one that
        // hung. The assert comes before exitValue, which throws if the process has not finished.
        p.destroyForcibly();
        assertTrue(termino, "la JVM hija no terminó");
        return p.exitValue();
    }

    @Test
    void terminaLaAplicacionSoloSiVenceElPlazo() throws Exception
    {
        assertNotEquals(0, ejecutar());
        assertEquals(0, ejecutar("mover"));
    }
}
