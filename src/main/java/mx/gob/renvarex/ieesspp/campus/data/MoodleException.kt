package mx.gob.renvarex.ieesspp.campus.data

/** Error de la API con un mensaje ya listo para mostrar al usuario. */
class MoodleException(message: String) : Exception(message)
