package belvidor.realtime.sdk.installfw.typedefs;

/**
 * A service of the machine, as a service strategy looks it up.
 */
public class Service
{
}
