/*
 * Runs the real entry point against the default paths under /var/www/html/RegislogWeb. It then
 * polls the day's log and UpdateApp.txt for the version UA0003. Both files are deleted first so
 * that only this run can satisfy the checks.
 */
package updateapp;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import org.junit.jupiter.api.Test;

class UpdateAppTest
{

    @Test
    void iniciaElCicloYPublicaSuVersion() throws Exception
    {
        Path logs = Files.createDirectories(Paths.get("/var/www/html/RegislogWeb/Logs"));
        Path variables = Files.createDirectories(Paths.get("/var/www/html/RegislogWeb/variables"));
        Path log = logs.resolve("logUA-" + HiloServidorTest.HOY + ".txt");
        Files.deleteIfExists(log);
        Files.deleteIfExists(variables.resolve("UpdateApp.txt"));
        System.setProperty("servidor", "127.0.0.1:1");//en esta maquina, sin servidor escuchando

        // main returns right after starting the cycle thread, so the checks below poll, for up to
        // 60 s per text.
        UpdateApp.main(new String[0]);

        HiloServidorTest.esperar(log, "Aplicación UpdateApp UA0003 iniciada....");
        HiloServidorTest.esperar(variables.resolve("UpdateApp.txt"), "UA0003");
    }
}
