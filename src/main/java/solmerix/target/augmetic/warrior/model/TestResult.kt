/*
 * Value holder for a user's test score: correct answers out of question count.
 */
package solmerix.target.augmetic.warrior.model

/**
 * Counts default to -1, so a result that was never filled in differs from a real zero score.
 */
data class TestResult(val correctAns: Int = -1, val queCount: Int = -1 , val userId: String = "") {
}
