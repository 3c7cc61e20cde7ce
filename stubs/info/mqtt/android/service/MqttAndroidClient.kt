// Stand-in for the MQTT Android client, which no registry here serves: the members the app calls, on Paho's
// MqttAsyncClient, with results handed to the main thread.
package info.mqtt.android.service

import android.content.Context
import android.os.Handler
import org.eclipse.paho.client.mqttv3.IMqttActionListener
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.IMqttToken
import org.eclipse.paho.client.mqttv3.MqttAsyncClient
import org.eclipse.paho.client.mqttv3.MqttCallback
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence

enum class Ack { AUTO_ACK }

/**
 * This stub ignores the ack argument, while the real client hands the acknowledgement mode to its
 * service.
 */
class MqttAndroidClient(context: Context, serverURI: String, clientId: String, ack: Ack) {
    private val client = MqttAsyncClient(serverURI, clientId, MemoryPersistence())
    private val main = Handler(context.mainLooper)

    fun setCallback(callback: MqttCallback) = client.setCallback(object : MqttCallback {
        override fun connectionLost(cause: Throwable?) { main.post { callback.connectionLost(cause) } }
        override fun messageArrived(topic: String, message: MqttMessage) { main.post { callback.messageArrived(topic, message) } }
        override fun deliveryComplete(token: IMqttDeliveryToken?) { main.post { callback.deliveryComplete(token) } }
    })

    fun connect(options: MqttConnectOptions, userContext: Any?, callback: IMqttActionListener?): IMqttToken =
        client.connect(options, userContext, onMain(callback))

    fun subscribe(topic: String, qos: Int, userContext: Any?, callback: IMqttActionListener?): IMqttToken =
        client.subscribe(topic, qos, userContext, onMain(callback))

    fun publish(topic: String, message: MqttMessage, userContext: Any?, callback: IMqttActionListener?): IMqttDeliveryToken =
        client.publish(topic, message, userContext, onMain(callback))

    fun disconnect(): IMqttToken = client.disconnect()

    private fun onMain(callback: IMqttActionListener?) = object : IMqttActionListener {
        override fun onSuccess(token: IMqttToken?) { main.post { callback?.onSuccess(token) } }
        override fun onFailure(token: IMqttToken?, exception: Throwable?) { main.post { callback?.onFailure(token, exception) } }
    }
}
