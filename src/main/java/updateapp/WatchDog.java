/*
 * Ends the whole JVM with status 1 once a wall-clock deadline passes. Another thread must keep
 * moving the deadline forward with setTempo to keep the process alive.
 */
package updateapp;

//--------------------------------------------------vigila que el ciclo de HiloServidor no se quede detenido
public class WatchDog extends Thread
{

    private volatile long tempo;//hora limite en milisegundos

    public WatchDog(long tempo)
    {
        this.tempo = tempo;
    }

    public void setTempo(long tempo)
    {
        this.tempo = tempo;
    }

    @Override
    public void run()
    {
        // The deadline is checked once a second, so the exit can come up to about a second late.
        // An interrupt does not stop the loop; only a passed deadline does.
        while (System.currentTimeMillis() < tempo)
        {
            try
            {
                Thread.sleep(1000);
            } catch (InterruptedException ex)
            {
            }
        }
        System.out.println("WatchDog: el ciclo no respondió a tiempo, se termina UpdateApp para reiniciarla");
        System.exit(1);
    }
}
