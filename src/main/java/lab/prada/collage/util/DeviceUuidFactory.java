package lab.prada.collage.util;

import android.content.Context;
import android.provider.Settings;

import java.util.UUID;

public class DeviceUuidFactory {

    protected static UUID deviceUuid;

    /**
     * Resolves the shared device UUID on first use, derived from the android_id.
     */
    public DeviceUuidFactory(Context context) {
        // The double check means only the first construction derives the UUID, and later instances
        // share it.
        if(deviceUuid == null) {
            synchronized (DeviceUuidFactory.class) {
                if(deviceUuid == null) {
                    try {
                        String androidId = Settings.Secure.getString(
                                context.getContentResolver(), Settings.Secure.ANDROID_ID);

                        // this android_id value is not used as a seed; a random UUID is used instead
                        if("9774d56d682e549c".equals(androidId)){
                            deviceUuid = UUID.randomUUID();
                        } else {
                            // A name-based UUID, so the same android_id always maps to the same
                            // value.
                            deviceUuid = UUID.nameUUIDFromBytes(androidId.getBytes("utf8"));
                        }
                    } catch (Throwable e){
                        // Any failure, including a null android_id, gives a random UUID that lasts
                        // only for this process.
                        deviceUuid = UUID.randomUUID();
                    }
                }
            }
        }
    }

    public UUID getUuid() {
        return deviceUuid;
    }
}
