package updateapp;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;

class HiloServidorTest
{

    static final String HOY = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

    static String leer(Path archivo) throws IOException
    {
        return Files.exists(archivo) ? new String(Files.readAllBytes(archivo), StandardCharsets.UTF_8) : "";
    }

    //espera (hasta 60 s) a que el archivo contenga todos los textos
    static void esperar(Path archivo, String... textos) throws Exception
    {
        for (String texto : textos)
        {
            for (int i = 0; i < 300 && !leer(archivo).contains(texto); i++)
            {
                Thread.sleep(200);
            }
            assertTrue(leer(archivo).contains(texto), archivo + " no contiene: " + texto);
        }
    }
}
