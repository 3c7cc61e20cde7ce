/*
 * Monitors two temperature readings received over MQTT and raises a visible and audible warning
 * when either one exceeds a threshold the user sets. onCreate loads a looping warning sound into a
 * SoundPool and then calls connect. connect builds the MqttAndroidClient, installs a callback that
 * parses each JSON message, and subscribes to the topic from resources once the connection
 * succeeds. The buttons write temp1T and temp2T, which the message callback reads. warningTemp and
 * streamIDTemp carry the alarm state between messages, so the sound starts or pauses only on a
 * change of state.
 */
package com.dravovel.thermometry4g

import android.content.Context
import android.graphics.Color
import android.media.AudioAttributes
import android.media.SoundPool
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat

import info.mqtt.android.service.Ack
import info.mqtt.android.service.MqttAndroidClient

import org.eclipse.paho.client.mqttv3.IMqttActionListener
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.IMqttToken
import org.eclipse.paho.client.mqttv3.MqttCallback
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttException
import org.eclipse.paho.client.mqttv3.MqttMessage

import org.json.JSONException
import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    /**
     * Assigned only inside connect and replaced on every reconnect; subscribe, publish and
     * onDestroy all reach the client through this field.
     */
    private lateinit var mqttClient: MqttAndroidClient
    private lateinit var soundPool: SoundPool
    companion object {
        const val TAG = "AndroidMqttClient"
    }

    /**
     * Alarm state last applied to the UI, 0 for normal and 1 for warning; the callback compares
     * each newly computed state against it.
     */
    var warningTemp = 0
    /**
     * Thresholds in whole degrees, starting at 100; a reading must be strictly greater to alarm,
     * so 100.5 triggers and 100.0 does not.
     */
    var temp1T = 100
    var temp2T = 100
    /**
     * Stream ID from the latest play of the warning sound, kept so a return to normal can pause
     * that exact stream.
     */
    var streamIDTemp = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.navigationBarColor = Color.TRANSPARENT
        window.isNavigationBarContrastEnforced = false


        val audioAttributes = AudioAttributes.Builder()
            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .build()

        // At most three sound streams at once; the warning sound is the only one loaded here.
        soundPool = SoundPool.Builder()
            .setMaxStreams(3)
            .setAudioAttributes(audioAttributes)
            .build()

        val assetFileDescriptor = assets.openFd("warning.mp3")
        // The sound ID is passed into connect so the message callback can play the sound.
        val soundID = soundPool.load(assetFileDescriptor, 1)



        connect(soundPool, soundID, this, this)


        val temp1Button:Button = findViewById(R.id.temp1Button)
        val temp2Button:Button = findViewById(R.id.temp2Button)
        val temp1TInput: EditText = findViewById(R.id.temp1ThresholdValueEditTextNumber)
        val temp2TInput: EditText = findViewById(R.id.temp2ThresholdValueEditTextNumber)

        temp1Button.setOnClickListener {
            // Accepts only non-empty text that parses to an integer below 1000, because unparsable
            // text falls back to 1000 and fails; "250" sets 250, while "1000" or "abc" shows the
            // toast. The check itself has no lower bound.
            if (temp1TInput.text.isNotEmpty() && (temp1TInput.text.toString().toIntOrNull() ?: 1000) < 1000) {
                temp1T = temp1TInput.text.toString().toInt()

            } else {
                Toast.makeText(this,"输入有误\n请重新输入!",Toast.LENGTH_SHORT).show()
            }
        }

        // The same rule applies to the second threshold.
        temp2Button.setOnClickListener {
            if (temp2TInput.text.isNotEmpty() && (temp2TInput.text.toString().toIntOrNull() ?: 1000) < 1000) {
                temp2T = temp2TInput.text.toString().toInt()
            } else {
                Toast.makeText(this,"输入有误\n请重新输入!",Toast.LENGTH_SHORT).show()
            }
        }


    }

    override fun onDestroy() {
        super.onDestroy()
        soundPool.release()
        try {
            // Disconnect errors are only printed, so destruction still completes.
            mqttClient.disconnect()
        } catch (e: MqttException) {
            e.printStackTrace()
        }
    }

    /**
     * Subscription is asynchronous and its outcome is only logged; qos defaults to 1.
     */
    private fun subscribe(mainActivity: MainActivity, topic: String, qos: Int = 1) {
        try {
            mainActivity.mqttClient.subscribe(topic, qos, null, object : IMqttActionListener {
                override fun onSuccess(asyncActionToken: IMqttToken?) {
                    Log.d(TAG, "Subscribed to $topic")
                }

                override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {
                    Log.d(TAG, "Failed to subscribe $topic")
                }
            })
        } catch (e: MqttException) {
            e.printStackTrace()
        }
    }

    /**
     * Each character is drawn uniformly from 62 letters and digits, so a length of 16 gives 62^16
     * possible strings.
     */
    private fun generateRandomString(length: Int): String {
        val charPool: List<Char> = ('a'..'z') + ('A'..'Z') + ('0'..'9')
        return (1..length)
            .map { kotlin.random.Random.nextInt(0, charPool.size) }
            .map(charPool::get)
            .joinToString("")
    }

    private fun connect(
        soundPool: SoundPool,
        soundID:Int,
        mainActivity: MainActivity,
        context: Context,
    ) {
        // Plays with loop -1, which repeats forever, then pauses at once; the ID lands in a local
        // val, not in the field.
        val streamIDTemp = soundPool.play(soundID, 1F, 1F, 0, -1, 1F)
        soundPool.pause(streamIDTemp)
        val displayText: TextView = mainActivity.findViewById(R.id.displayText)
        val warning:TextView = mainActivity.findViewById(R.id.TextViewWarning)
        val temp1V: TextView = mainActivity.findViewById(R.id.temp1ValueTextView)
        val temp2V: TextView = mainActivity.findViewById(R.id.temp2ValueTextView)

        // This local is captured by the callback and overwritten on every message; only the field
        // keeps state across messages.
        var warningTemp = 0


        // A fresh random suffix gives every connect call, including reconnects, a new client ID.
        val clientId = "kotlin-client-"+ generateRandomString(16)
        print("clientId: $clientId")
        // The broker URI comes from the "broker" system property, with a built-in fallback.
        mainActivity.mqttClient = MqttAndroidClient(
            context,
            System.getProperty("broker", "tcp://203.0.113.10:1883"),
            clientId,
            Ack.AUTO_ACK
        )
        mainActivity.mqttClient.setCallback(object : MqttCallback {
            override fun messageArrived(topic: String, message: MqttMessage) {
                // The raw payload is shown before parsing, so it still appears when the JSON is
                // invalid.
                displayText.text = message.toString()
                print(message.toString())
                try {
                    // Expects an object whose "temp" array holds at least two numbers;
                    // {"temp":[23.456,101.2]} shows 23.46°C and 101.20°C, and with temp2T at 100
                    // it sets the warning, since 101.2 > 100.
                    val jsonObject = JSONObject(message.toString())
                    val tempDataArray = jsonObject.getJSONArray("temp")
                    temp1V.text = "%.2f°C".format(tempDataArray.getDouble(0))
                    temp2V.text = "%.2f°C".format(tempDataArray.getDouble(1))
                    //adjust warning text
                    warningTemp = if (mainActivity.temp1T < tempDataArray.getDouble(0) || mainActivity.temp2T < tempDataArray.getDouble(1)) {
                        1
                    } else {
                        0
                    }
                    // Acts only on a change of state, so consecutive hot readings do not restart
                    // the sound.
                    if (warningTemp != mainActivity.warningTemp){
                        mainActivity.warningTemp = warningTemp
                        if (warningTemp > 0){
                            warning.visibility = View.VISIBLE
                            println("play")
                            // Starts a new looping stream and stores its ID in the field so a
                            // later pause can target it.
                            mainActivity.streamIDTemp = soundPool.play(soundID, 1F, 1F, 0, -1, 1F)
                        }else{
                            warning.visibility = View.INVISIBLE
                            println("pause")
                            soundPool.pause(mainActivity.streamIDTemp)
                        }

                    }
                } catch (e: JSONException) {
                    // A missing "temp" key, a non-numeric entry or a short array throws
                    // JSONException and skips the threshold check.
                    e.printStackTrace()
                }

            }

            override fun connectionLost(cause: Throwable?) {
                Log.d(TAG, "Connection lost $cause")
                val applicationContext = mainActivity.applicationContext
                // Reconnects by running connect again, which builds a new client and a new
                // callback whose local warningTemp starts at 0.
                connect(soundPool,soundID,mainActivity,applicationContext)
            }

            override fun deliveryComplete(token: IMqttDeliveryToken?) {

            }
        })

        val options = MqttConnectOptions().apply {
            userName = "emqx"
            password = "YOUR_MQTT_PASSWORD".toCharArray()
        }

        try {
            // The connect call is asynchronous; the subscription is only made in onSuccess, so no
            // topic is requested before the link is up.
            mainActivity.mqttClient.connect(options, null, object : IMqttActionListener {
                override fun onSuccess(asyncActionToken: IMqttToken?) {
                    Log.d(TAG, "Connection success")
                    val iotTopic = mainActivity.resources.getString(R.string.iotTopic)
                    subscribe(mainActivity,iotTopic)
                }

                override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {
                    Log.d(TAG, "Connection failure")
                }
            })
        } catch (e: MqttException) {
            e.printStackTrace()
        }
    }

    /**
     * Encodes the text as UTF-8 and publishes it with qos 1 by default, not retained. A failure is
     * logged and also shown as a toast on the application context.
     */
    private fun publish(mainActivity: MainActivity, topic: String, message: String, qos: Int = 1, retained: Boolean = false) {
        try {
            val mqttMessage = MqttMessage()
            mqttMessage.payload = message.toByteArray(Charsets.UTF_8)
            mqttMessage.qos = qos
            mqttMessage.isRetained = retained
            mainActivity.mqttClient.publish(topic, mqttMessage, null, object : IMqttActionListener {
                override fun onSuccess(asyncActionToken: IMqttToken?) {
                    Log.d(TAG, "$message published to $topic")
                }
                override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {
                    Log.d(TAG, "Failed to publish $message to $topic")
                    Toast.makeText(mainActivity.applicationContext,"发送失败，请检查网络连接",Toast.LENGTH_SHORT).show()
                }
            })
        } catch (e: MqttException) {
            e.printStackTrace()
        }
    }


}
