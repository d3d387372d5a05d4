package mx.gob.renvarex.ieesspp.campus.data

/*
 * Direcciones de los servidores, leídas al crear cada cliente. La propiedad de sistema del mismo
 * nombre las apunta a otra máquina (p. ej. a los sustitutos de stubs/); una dirección del Gestor en
 * blanco deja el pase QR "en configuración".
 */

/** Raíz del Moodle del campus, con "/" final; SophIA cuelga de ella. */
internal fun moodleAddress(): String =
    System.getProperty("ieesspp.moodle.url", "https://campus.example/moodle/")

/** Raíz del Gestor Académico. */
internal fun gestorAddress(): String =
    System.getProperty("ieesspp.gestor.url", "http://203.0.113.10/gestor_academico")
