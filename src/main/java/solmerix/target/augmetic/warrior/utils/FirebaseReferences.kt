/*
 * Collects the Firebase collection and field names the app uses as string keys: users with name,
 * email, device, plan end date, payment and timestamp fields, plus subject, video, latest-video,
 * PDF, file and test collections, and question-count and correct-answer fields.
 */
package solmerix.target.augmetic.warrior.utils

object FirebaseReferences {
    const val COLLECTION_USERS = "users"
    const val FIELD_USER_NAME = "name"
    const val FIELD_USER_EMAIL = "email"
    const val FIELD_DEVICE_ID = "deviceId"
    const val FIELD_USER_PLAN_END_DATE = "planEndDate"
    const val FIELD_USER_ID = "userId"
    const val FIELD_RAZORPAY_PAYMENT_ID = "razorpayPaymentId"
    const val FIELD_TIMESTAMP = "timestamp"
    const val COLLECTION_TEST_NAME = "tests_name"
    const val COLLECTION_SUBJECTS = "subjects"
    const val COLLECTION_VIDEOS = "videos"
    const val COLLECTION_LATEST_VIDEOS = "latest_videos"
    const val COLLECTION_PDFS = "pdfs"
    const val COLLECTION_FILES = "files"
    const val COLLECTION_TESTS = "tests"
    const val COLLECTION_TEST = "QueAns"
    const val COLLECTION_TEST_RESULTS = "TestResults"
    const val FIELD_QUE_COUNT = "queCount"
    const val FIELD_CORRECT_ANS = "correctAns"
}
