/*
 * Holds a user's profile; every field has a default, so it can be built without arguments.
 */
package solmerix.target.augmetic.warrior.model

data class User(
    val name: String = "",
    val email: String = "",
    val planEndDate: Long = 0L,
    val razorpayPaymentId: String? = null,
    val deviceId: String = ""
)
