/*
 * Holds three client label strings as static fields, readable without any instance.
 */
package mpush.eclipse.paho.client.mqttv3.internal.comms;

public class MorpheusConstants
{
	public static String NAME = "[ MORPHEUS_MQTT_CLIENT ]";
	public static String DATE = "[ 2020.04.06 ]";
	public static String VERSION = "[ 1.0.0.11 ]";
}
