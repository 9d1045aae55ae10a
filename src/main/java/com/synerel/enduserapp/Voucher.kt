package com.synerel.enduserapp

/**
 * A voucher as get_vouchers.php and search_vouchers.php list it
 */
data class Voucher(
    val id: Int,
    val subUserId: Int,
    val parentUserId: Int,
    val voucherNo: Int,
    val totalAmount: Int,
    val createdAt: String,  // yyyy-MM-dd HH:mm:ss, local time
    val itemCount: Int,
    val subUserName: String
)
