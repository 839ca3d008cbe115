package unnamed;

/**
 * Maps each AuthenticationType ordinal to a fixed case number from 1 to 12, so a switch over these
 * numbers stays right if the enum is reordered. Any constant not listed keeps 0 and falls to the
 * default branch. Adding a constant means adding a line here.
 */
public final class AuthTypeSwitchMap
{
	public static final int[] $SwitchMap$unnamed$ProfileCredentials$AuthenticationType = new int[ProfileCredentials.AuthenticationType.values().length];

	static
	{
		$SwitchMap$unnamed$ProfileCredentials$AuthenticationType[ProfileCredentials.AuthenticationType.CA.ordinal()] = 1;
		$SwitchMap$unnamed$ProfileCredentials$AuthenticationType[ProfileCredentials.AuthenticationType.CERT.ordinal()] = 2;
		$SwitchMap$unnamed$ProfileCredentials$AuthenticationType[ProfileCredentials.AuthenticationType.KEY.ordinal()] = 3;
		$SwitchMap$unnamed$ProfileCredentials$AuthenticationType[ProfileCredentials.AuthenticationType.EXTRA_CERTS.ordinal()] = 4;
		$SwitchMap$unnamed$ProfileCredentials$AuthenticationType[ProfileCredentials.AuthenticationType.PKCS12.ordinal()] = 5;
		$SwitchMap$unnamed$ProfileCredentials$AuthenticationType[ProfileCredentials.AuthenticationType.SECRET.ordinal()] = 6;
		$SwitchMap$unnamed$ProfileCredentials$AuthenticationType[ProfileCredentials.AuthenticationType.TLS_AUTH.ordinal()] = 7;
		$SwitchMap$unnamed$ProfileCredentials$AuthenticationType[ProfileCredentials.AuthenticationType.TLS_CRYPT.ordinal()] = 8;
		$SwitchMap$unnamed$ProfileCredentials$AuthenticationType[ProfileCredentials.AuthenticationType.PRIVATE_KEY_PASS.ordinal()] = 9;
		$SwitchMap$unnamed$ProfileCredentials$AuthenticationType[ProfileCredentials.AuthenticationType.AUTH_USER_PASS.ordinal()] = 10;
		$SwitchMap$unnamed$ProfileCredentials$AuthenticationType[ProfileCredentials.AuthenticationType.HTTP_PROXY_PASSWORD.ordinal()] = 11;
		$SwitchMap$unnamed$ProfileCredentials$AuthenticationType[ProfileCredentials.AuthenticationType.SOCKS_PROXY_PASSWORD.ordinal()] = 12;
	}
}
