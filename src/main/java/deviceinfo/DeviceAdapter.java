package deviceinfo;

import android.content.Context;
import android.os.Build;

import androidx.collection.ArrayMap;

import com.adobe.ims.accountaccess.crypto.CryptoAdapter;
import com.adobe.ims.accountaccess.crypto.CryptoException;

import java.util.Map;

/**
 * Collects the device facts that the Device module hands to JavaScript.
 */
public class DeviceAdapter {

  private final CryptoAdapter cryptoAdapter;

  public DeviceAdapter(CryptoAdapter cryptoAdapter) {
    this.cryptoAdapter = cryptoAdapter;
  }

  /**
   * The hardware backing of keys is probed only when checkKeyAPI is set, since the probe makes and
   * deletes test keys.
   */
  public Map<String, Object> collectInfo(
    boolean checkKeyAPI, boolean hasStrongBox, Context context
  ) throws CryptoException {
    // Holds six entries at most; isHardwareBacked is added only when probed.
    final Map<String, Object> info = new ArrayMap<>(6);
    info.put("manufacturer", Build.MANUFACTURER);
    info.put("model", Build.MODEL);
    info.put("osVersion", Build.VERSION.RELEASE);
    info.put("apiLevel", Build.VERSION.SDK_INT);
    // Comes from the caller; this class does not check StrongBox itself.
    info.put("hasStrongBox", hasStrongBox);
    if (checkKeyAPI) {
      info.put("isHardwareBacked", cryptoAdapter.isHardwareBacked());
    }
    return info;
  }
}
