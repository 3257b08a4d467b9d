/*
 * Shows the splash image and prepares push before it opens MainActivity. It asks the api for
 * splash data and shows the returned image URL, or the bundled drawable when there is none. It
 * then fetches the Firebase instance token, saves it as "token" for MainActivity, and registers
 * the device id with the push manager. Every path, whether the api fails, the token fetch fails or
 * registration completes, ends in goMain.
 */
package core

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.DataBindingUtil
import com.bumptech.glide.Glide
import com.google.firebase.iid.FirebaseInstanceId
import com.locknlockmall.R
import com.locknlockmall.databinding.ActivitySplashBinding
import core.api.Api
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import m.client.push.library.PushManager
import m.client.push.library.utils.PushUtils
import org.json.JSONObject
import org.koin.android.ext.android.inject

class SplashActivity : AppCompatActivity() {

    private val api: Api by inject()
    private val storage: Storage by inject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = DataBindingUtil.setContentView<ActivitySplashBinding>(this, R.layout.activity_splash)
        // The work runs on the IO scheduler and the results arrive on the main thread, where the
        // image view can be changed.
        api.splash(device = dpi())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                println("API-RESULT $it")
                if (it.url != null) {
                    Glide.with(this).load(it.url)
                        .into(binding.splash)
                } else {
                    binding.splash.setImageResource(R.drawable.splash)
                }
                // Whichever image is shown, the token fetch follows.
                fcm()
            }, {
                binding.splash.setImageResource(R.drawable.splash)
                it.printStackTrace()
                // If the api fails, the token fetch and push registration are skipped completely.
                goMain()
            })
    }

    private fun fcm(){
        FirebaseInstanceId.getInstance().instanceId
            .addOnCompleteListener { task ->
                if (!task.isSuccessful) {
                    Log.w("tag", "getInstanceId failed", task.exception)
                    // No token is saved in this case, so MainActivity sends an empty token unless
                    // an earlier launch saved one.
                    goMain()
                    return@addOnCompleteListener
                }
                val token = task.result?.token
                register(token)
            }
    }

    private fun register(token: String?){
        // A null token leaves any token saved earlier in place.
        if (token != null) {
            storage.save("token", token)
        }

        val pushManager = PushManager.getInstance()
        val context = applicationContext
        val json = JSONObject()
        val deviceId = PushUtils.getDeviceId(context)
        println("CUID $deviceId")
        // The push service is keyed by the same device id that MainActivity puts in its URL.
        json.put("CUID", deviceId)
        pushManager.registerServiceAndUser(context, json)
        goMain()
    }


    private fun goMain(){
        // Handler() binds to the calling thread's looper. Both callers run on the main thread.
        // finish() removes the splash from the back stack.
        Handler().postDelayed({
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }, 1000)
    }
}
