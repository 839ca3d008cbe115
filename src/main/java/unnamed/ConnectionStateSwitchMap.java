package unnamed;

/**
 * Maps each ConnectionState ordinal to a fixed case number from 1 to 4. Unlisted constants stay 0
 * and reach the default branch.
 */
public final class ConnectionStateSwitchMap
{
	public static final int[] $SwitchMap$unnamed$VpnConnection$ConnectionState = new int[VpnConnection.ConnectionState.values().length];

	static
	{
		$SwitchMap$unnamed$VpnConnection$ConnectionState[VpnConnection.ConnectionState.DISCONNECTED.ordinal()] = 1;
		$SwitchMap$unnamed$VpnConnection$ConnectionState[VpnConnection.ConnectionState.CONNECTED.ordinal()] = 2;
		$SwitchMap$unnamed$VpnConnection$ConnectionState[VpnConnection.ConnectionState.PWD_REQUEST.ordinal()] = 3;
		$SwitchMap$unnamed$VpnConnection$ConnectionState[VpnConnection.ConnectionState.PAUSED.ordinal()] = 4;
	}
}
