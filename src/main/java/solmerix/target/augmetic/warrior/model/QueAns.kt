/*
 * Multiple-choice question with four options and the correct answer.
 */
package solmerix.target.augmetic.warrior.model

data class QueAns(
        val question: String = "",
        val option_a: String = "",
        val option_b: String = "",
        val option_c: String = "",
        val option_d: String = "",
        var userAns: String = "",
        val answer: String = ""
)
