/*
 * Entry point: starts one HiloServidor thread, and main returns while that thread keeps running.
 */
package updateapp;

public class UpdateApp
{

    public static void main(String[] args)
    {
        new HiloServidor().start();
    }
}
