package com.synerel.enduserapp

/**
 * Simple sub-user model
 */
data class SimpleSubUser(
    val id: Int,
    val parentUserId: Int,  // ID of the parent user of this sub-user
    val displayId: Int,
    val username: String
)
