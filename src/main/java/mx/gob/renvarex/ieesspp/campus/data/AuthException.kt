package mx.gob.renvarex.ieesspp.campus.data

/** La sesión ya no es válida (sin token, vencido o rechazado): hay que volver a iniciar sesión. */
class AuthException : Exception("Tu sesión expiró. Vuelve a iniciar sesión.")
