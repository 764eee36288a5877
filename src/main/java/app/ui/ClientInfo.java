/*
 * Value type holding Android client info together with a fixed ANDROID_FIREBASE client type, used
 * for equality, hashing and a readable description.
 */
package app.ui;

public final class ClientInfo extends ClientInfoBase {
    public final AndroidClientInfoData androidClientInfo;

    public ClientInfo(AndroidClientInfoData androidClientInfoData) {
        this.androidClientInfo = androidClientInfoData;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj instanceof ClientInfoBase) {
            ClientInfoBase clientInfoBase = (ClientInfoBase) obj;
            AuthProvider authProvider = AuthProvider.ANDROID_FIREBASE;
            // The client-type comparison always holds, so equality depends only on
            // androidClientInfo. Any ClientInfoBase argument is cast to ClientInfo.
            if (authProvider.equals(authProvider) && this.androidClientInfo.equals(((ClientInfo) clientInfoBase).androidClientInfo)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Combines the client type's hash with androidClientInfo's hash, multiplying by 1000003
        // and XOR-ing. Objects equal by equals therefore hash alike.
        return ((AuthProvider.ANDROID_FIREBASE.hashCode() ^ 1000003) * 1000003) ^ this.androidClientInfo.hashCode();
    }

    @Override
    public final String toString() {
        return "ClientInfo{clientType=" + AuthProvider.ANDROID_FIREBASE + ", androidClientInfo=" + this.androidClientInfo + "}";
    }
}
