package com.synerel.enduserapp.keypad

// Builds the (number, amount) entries for the entered number and the selected keyword.
private fun expandToEntries(
    numberInput: String,
    selectedKeyword: String?,
    amount: Int,
    reverseAmount: Int,
    isReverse: Boolean,
    useSlash: Boolean
): List<Pair<String, Int>> {
    val results = mutableListOf<Pair<String, Int>>()
    // Only the no-keyword reverse path reads reverseAmount; every keyword branch below adds
    // `amount` as it is.
    if (amount <= 0 && reverseAmount <= 0) return results

    // Without a keyword only three-digit input produces anything; two-digit or empty input returns
    // an empty list.
    if (selectedKeyword == null) {
        // Default behavior when no keyword is chosen
        if (isReverse && numberInput.length == 3 && amount > 0) {
            // Collecting into a set collapses permutations of repeated digits, so "123" gives 6
            // entries, "112" gives 3 and "111" gives 1.
            val perms = permutations(numberInput.toList()).map { it.joinToString("") }.toSet()
            // If reverse has its own amount, apply original at full amount and others at reverse amount; otherwise all get amount
            if (reverseAmount > 0) {
                val original = numberInput
                // numberInput is always one of the permutations, so exactly one entry keeps the
                // full amount and the rest get reverseAmount. For "123" with 500/100, "123" gets
                // 500 and the other five get 100 each.
                perms.forEach { s -> results.add(s to (if (s == original) amount else reverseAmount)) }
            } else {
                perms.forEach { s -> results.add(s to amount) }
            }
        } else if (numberInput.length == 3 && amount > 0) {
            results.add(numberInput to amount)
        }
        return results
    }

    when (selectedKeyword) {
        // Transform a 2-digit number into all 3-digit by prefixing digits 0-9
        "ရှေ့စီးရီး" -> {
            // Only two-digit input expands; other lengths return an empty list without an error.
            if (numberInput.length == 2) {
                for (d in 0..9) {
                    val triple = "$d$numberInput"
                    results.add(triple to amount)
                }
            }
        }
        // All two-digit doubles
        "အပူးစုံ" -> {
            for (d in 0..9) {
                val double = "$d$d"
                results.add(double to amount)
            }
        }
        // All triplets with two identical digits and third distinct
        "ရှေ့ပူး" -> {
            for (d in 0..9) {
                for (x in 0..9) {
                    if (x == d) continue
                    val triple = "$d$d$x"
                    results.add(triple to amount)
                }
            }
        }
        // Two-digit numbers pairing the last digit with each odd digit, in both orders
        "မရှေ့နောက်" -> {
            // Unlike the filtered branches, this looks only at the literal last character. Empty
            // input or a trailing non-digit yields no entries.
            val lastDigit = numberInput.takeLast(1).firstOrNull()?.takeIf { it.isDigit() } ?: return results
            val oddDigits = listOf('1','3','5','7','9')
            oddDigits.forEach { odd ->
                // number: firstDigit(odd) + last(lastDigit)
                val t1 = "$odd$lastDigit"
                results.add(t1 to amount)
                // number: first(lastDigit) + last(odd)
                val t2 = "$lastDigit$odd"
                results.add(t2 to amount)
            }
        }
        // Transform a 2-digit number into all 3-digit by appending digits 0-9
        "နောက်စီးရီး" -> {
            if (numberInput.length == 2) {
                val base = numberInput
                for (d in 0..9) {
                    val duo = "$base$d"
                    results.add(duo to amount)
                }
            }
        }
        "လယ်စီးရီး" -> {
            // For each two-digit input, create pattern a<d><b> for d in 0..9
            if (numberInput.length == 2) {
                val a = numberInput[0]
                val b = numberInput[1]
                for (d in 0..9) {
                    val tri = "$a$d$b"
                    results.add(tri to amount)
                }
            }
        }
        // Each odd digit followed by the last digit
        "မရှေ့ကပ်" -> {
            val lastDigit = numberInput.takeLast(1).firstOrNull()?.takeIf { it.isDigit() } ?: return results
            val oddDigits = listOf('1','3','5','7','9')
            oddDigits.forEach { odd ->
                val t = "$odd$lastDigit"
                results.add(t to amount)
            }
        }
        // Consecutive digit pairs in both orders
        "ညီကို" -> {
            // These are 20 fixed strings: the ascending pairs followed by their reversals.
            val sorted = listOf("01","12","23","34","45","56","67","78","89","90","10","21","32","43","54","65","76","87","98","09")
            sorted.forEach { results.add(it to amount) }
        }
        // All three-digit numbers ending with the last entered digit
        "နောက်" -> {
            // Non-digits are stripped first, so a trailing '/' or space is skipped and the last
            // real digit is used. Input 7 gives 100 entries, "007" to "997".
            val digits = numberInput.filter { it.isDigit() }
            val last = digits.lastOrNull()?.takeIf { it.isDigit() } ?: return results
            val lastInt = last.digitToInt()
            for (i in 0..99) {
                val prefix = i.toString().padStart(2, '0')
                results.add("$prefix$lastInt" to amount)
            }
        }
        // Three-digit from digits that sum to last digit (mod 10)
        "ဘရိတ်" -> {
            val digits = numberInput.filter { it.isDigit() }
            val last = digits.lastOrNull()?.takeIf { it.isDigit() } ?: return results
            val lastInt = last.digitToInt()
            for (i in 0..999) {
                // Padding keeps every candidate three characters long, so 5 becomes "005". Each
                // last digit matches exactly 100 of the 1000 numbers, e.g. last 5 gives "005",
                // "014", "023", and so on.
                val s = i.toString().padStart(3, '0')
                if (s.sumOf { ch -> ch.digitToInt() } % 10 == lastInt) {
                    results.add(s to amount)
                }
            }
        }
        // The last digit followed by each odd digit
        "မနောက်ကပ်" -> {
            val lastDigit = numberInput.takeLast(1).firstOrNull()?.takeIf { it.isDigit() } ?: return results
            val oddDigits = listOf('1','3','5','7','9')
            oddDigits.forEach { odd ->
                // last + odd
                results.add(("$lastDigit$odd") to amount)
            }
        }
        // Two-digit numbers pairing the last digit with each even digit, in both orders
        "စုံရှေ့နုတ်" -> {
            val lastDigit = numberInput.takeLast(1).firstOrNull()?.takeIf { it.isDigit() } ?: return results
            val evenDigits = listOf('0','2','4','6','8')
            evenDigits.forEach { even ->
                results.add(("$even$lastDigit") to amount)
                results.add(("$lastDigit$even") to amount)
            }
        }
        // All three-digit numbers containing the last entered digit
        "အပါ" -> {
            val last = numberInput.takeLast(1).firstOrNull()?.takeIf { it.isDigit() } ?: return results
            for (i in 0..999) {
                val s = i.toString().padStart(3, '0')
                // A digit appears in 1000 - 9^3 = 271 of the three-digit strings, so that is the
                // entry count.
                if (last in s) {
                    results.add(s to amount)
                }
            }
        }
        // Even digit followed by odd digit
        "စုံမ" -> {
            for (a in listOf('0','2','4','6','8')) {
                for (b in listOf('1','3','5','7','9')) {
                    val t = "$a$b"
                    results.add(t to amount)
                }
            }
        }
        // Odd digit followed by even digit
        "မစုံ" -> {
            for (a in listOf('1','3','5','7','9')) {
                for (b in listOf('0','2','4','6','8')) {
                    val t = "$a$b"
                    results.add(t to amount)
                }
            }
        }
        // Odd doubles
        "မပူး" -> {
            for (d in listOf('1','3','5','7','9')) {
                val t = "$d$d"
                results.add(t to amount)
            }
        }
        // All pairs of odd digits (doubles included)
        "မမ" -> {
            val odds = listOf('1','3','5','7','9')
            for (a in odds) for (b in odds) {
                val t = "$a$b"
                results.add(t to amount)
            }
        }
        // Consecutive digit pairs, ascending
        "ညီ" -> {
            val seq = listOf("01","12","23","34","45","56","67","78","89","90")
            seq.forEach { results.add(it to amount) }
        }
        // Consecutive digit pairs, descending
        "ကို" -> {
            val seq = listOf("10","21","32","43","54","65","76","87","98","09")
            seq.forEach { results.add(it to amount) }
        }
        // All ordered pairs of distinct entered digits
        "ခွေ" -> {
            // Digits are deduplicated, so n distinct digits give n(n-1) entries; "112" gives only
            // "12" and "21".
            val digits = numberInput.filter { it.isDigit() }.toSet()
            for (a in digits) {
                for (b in digits) {
                    if (a == b) continue
                    val t = "$a$b"
                    results.add(t to amount)
                }
            }
        }
        // All three-digit numbers with the last entered digit in the middle
        "လယ်" -> {
            val digits = numberInput.filter { it.isDigit() }
            val lastDigit = digits.lastOrNull()?.takeIf { it.isDigit() } ?: return results
            val lastAdded = lastDigit.digitToInt()
            for (j in 0..99) {
                // Padding makes j=7 become "07", so the outer digits cover 0 to 9 each. With
                // middle digit 4 this gives "040" through "949", 100 entries.
                val pair = j.toString().padStart(2, '0') // first,last
                val first = pair[0]
                val last = pair[1]
                val t = "$first$lastAdded$last" // first + lastAdded + last
                results.add(t to amount)
            }
        }
        // Three-digit numbers x y x with distinct x and y
        "အခွ" -> {
            for (x in 0..9) for (y in 0..9) {
                if (y == x) continue
                val t = "$x$y$x"
                results.add(t to amount)
            }
        }
        // All three-digit numbers starting with the last entered digit
        "ထိပ်" -> {
            val digits = numberInput.filter { it.isDigit() }
            val first = digits.lastOrNull()?.takeIf { it.isDigit() } ?: return results
            val firstInt = first.digitToInt()
            for (i in 0..99) {
                val suffix = i.toString().padStart(2, '0')
                results.add("$firstInt$suffix" to amount)
            }
        }
        // Fixed list of pairs
        "ပါဝါ" -> {
            val pairs = listOf("05","16","27","38","49","50","61","72","83","94")
            pairs.forEach { results.add(it to amount) }
        }
        // Pairs combining digits left and right of '/', in both orders
        "အကပ်" -> {
            // Exactly one '/' is required; "12/34" gives a={1,2} and b={3,4}, producing 13, 31,
            // 14, 41, 23, 32, 24 and 42.
            val parts = numberInput.split('/')
            if (parts.size == 2) {
                val a = parts[0].filter { it.isDigit() }.toSet()
                val b = parts[1].filter { it.isDigit() }.toSet()
                if (a.isNotEmpty() && b.isNotEmpty()) {
                    for (x in a) for (y in b) {
                        if (x != y) {
                            val t1 = "$x$y"
                            results.add(t1 to amount)
                            val t2 = "$y$x"
                            results.add(t2 to amount)
                        } else {
                            // A digit shared by both sides adds its double once. The list is not
                            // deduplicated, so "12/12" adds 12 and 21 twice each.
                            results.add(("$x$y") to amount)
                        }
                    }
                }
            }
        }
        "နောက်ပူး" -> {
            for (d in 0..9) for (x in 0..9) {
                if (x == d) continue
                val t = "$x$d$d"
                results.add(t to amount)
            }
        }
        "ခွေပူး" -> {
            // Unlike the distinct-pairs branch above, doubles are kept, so n distinct digits give
            // n^2 entries.
            val chars = numberInput.filter { it.isDigit() }.toSet()
            for (a in chars) for (b in chars) {
                val t = "$a$b"
                results.add(t to amount)
            }
        }
        "စုံရှေ့နောက်" -> {
            val last = numberInput.takeLast(1).firstOrNull()?.takeIf { it.isDigit() } ?: return results
            for (x in listOf('0','2','4','6','8')) {
                results.add(("$x$last") to amount)
                results.add(("$last$x") to amount)
            }
        }
        "စုံစုံ" -> {
            for (a in listOf('0','2','4','6','8')) for (b in listOf('0','2','4','6','8')) {
                val t = "$a$b"
                results.add(t to amount)
            }
        }
        "စုံပူး" -> {
            for (d in listOf('0','2','4','6','8')) {
                results.add(("$d$d") to amount)
            }
        }
        "ထွိုင်" -> {
            for (d in 0..9) {
                val triple = "$d$d$d"
                results.add(triple to amount)
            }
        }
        "နက္ခတ်" -> {
            val pairs = listOf("07","18","24","35","42","53","69","70","81","96")
            pairs.forEach { results.add(it to amount) }
        }
        "စုံနောက်ကပ်" -> {
            val last = numberInput.takeLast(1).firstOrNull()?.takeIf { it.isDigit() } ?: return results
            for (x in listOf('0','2','4','6','8')) {
                results.add(("$last$x") to amount)
            }
        }
        "စုံရှေ့ကပ်" -> {
            val last = numberInput.takeLast(1).firstOrNull()?.takeIf { it.isDigit() } ?: return results
            for (x in listOf('0','2','4','6','8')) {
                results.add(("$x$last") to amount)
            }
        }
        "ရာပြည်." -> {
            // This gives 100 through 900, nine entries; 000 is not included.
            for (b in 1..9) {
                val t = "${b}00"
                results.add(t to amount)
            }
        }
        else -> {
            // Fallback: keep two-digit as-is; otherwise no expansions
            if (numberInput.length == 2 && amount > 0) {
                results.add(numberInput to amount)
            }
        }
    }
    return results
}

private fun <T> permutations(list: Collection<T>): Set<List<T>> {
    // The empty case must yield one empty list, not an empty set, or no permutation would ever be
    // built up from it.
    if (list.isEmpty()) return setOf(emptyList())
    val result = mutableSetOf<List<T>>()
    for (i in list.indices) {
        val elem = list.elementAt(i)
        // Iterable.minus drops only the first occurrence, so a repeated element stays available
        // for the remaining positions; the set in the caller removes the resulting duplicate
        // orders.
        val rest = list.minus(elem)
        for (perm in permutations(rest)) {
            // Work grows as n!; the only caller passes three elements.
            result.add(perm + elem)
        }
    }
    return result
}
