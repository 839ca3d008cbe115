/*
 * Gives each ConnectionStatus constant a fixed case number from 1 to 4, looked up by ordinal, so a
 * switch over these numbers keeps working if the enum is reordered.
 */
package unnamed;

public final class ConnectionStateSwitchMap
{
	/**
	 * Sized from values().length so every ordinal is a valid index; constants not listed below
	 * keep 0 and take the default branch.
	 */
	public static final int[] $SwitchMap$unnamed$VpnConnection$ConnectionState = new int[ConnectionState.ConnectionStatus.values().length];

	static
	{
		$SwitchMap$unnamed$VpnConnection$ConnectionState[ConnectionState.ConnectionStatus.DISCONNECTED.ordinal()] = 1;
		$SwitchMap$unnamed$VpnConnection$ConnectionState[ConnectionState.ConnectionStatus.CONNECTED.ordinal()] = 2;
		$SwitchMap$unnamed$VpnConnection$ConnectionState[ConnectionState.ConnectionStatus.PWD_REQUEST.ordinal()] = 3;
		$SwitchMap$unnamed$VpnConnection$ConnectionState[ConnectionState.ConnectionStatus.PAUSED.ordinal()] = 4;
	}
}
