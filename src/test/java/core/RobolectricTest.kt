package core

import com.google.firebase.FirebaseApp
import org.junit.After
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner

/**
 * Robolectric starts core.App for every test, while Koin and Firebase keep static state that a
 * process starts once: each test clears both after itself.
 */
@RunWith(RobolectricTestRunner::class)
abstract class RobolectricTest {
    @After
    fun clearProcessState() {
        stopKoin()
        FirebaseApp.clearInstancesForTest()
    }
}
