/*
 * Looks for a device MAC address by trying several sources in order: the eth0 interface through
 * NetworkInterface, then eth0's sysfs address file, then one Wi-Fi source chosen by Android
 * version. A source that gives null or 02:00:00:00:00:00 is skipped, and when no source gives a
 * usable value the all-zero address is returned. ETH0 and WIFI only select an interface name in
 * the helpers, which use eth0 for ETH0 and wlan0 for any other value.
 */
package com.torrofen.utils

import android.content.Context
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.text.TextUtils
import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.net.NetworkInterface
import java.util.Collections
import java.util.Locale

object MacUtils {

    /**
     * Returned by getMac when every source fails.
     */
    const val _00_MAC = "00:00:00:00:00:00"
    /**
     * getMac treats this value, compared ignoring case, as no answer.
     */
    const val _02_MAC = "02:00:00:00:00:00"

    private fun getWifiMacDefault(context: Context?): String? {
        //如果传递进来的上下文为空，则直接返回空值
        if (context == null) {
            return null
        }
        //通过上下文查找Wifi服务，并且转为WifiManager，如果Wifi服务存在，则通过WifiManager获取WifiInfo信息
        var info: WifiInfo? = null
        val wifi = context.applicationContext
            .getSystemService(Context.WIFI_SERVICE) as WifiManager
        if (wifi != null) {
            try {
                // connectionInfo may throw, and any exception leaves info null, which makes the
                // method return null.
                info = wifi.connectionInfo
            } catch (ignored: Exception) {
            }
            //如果获取不到WifiInfo则直接返回空值
            if (info == null) {
                return null
            }
            //否则获取MAC地址，并将字母转换为大写
            var mac = info.macAddress
            if (!TextUtils.isEmpty(mac)) {
                // Locale.ENGLISH upper-cases the hex letters the same way under any default
                // locale.
                mac = mac.toUpperCase(Locale.ENGLISH)
            }
            return mac
        }
        return null
    }

    /**
     * 得到MAC地址
     *
     * @param type ETH0 eth0 , other wlan0
     * @return 得到对应网卡的mac地址
     */
    private fun getMacAddress(type: Int): String? {
        var address: String? = null
        var interfaceName = "wlan0"
        if (type == ETH0) {
            interfaceName = "eth0"
        }

        try {
            // Only the first line of the sysfs file is read, and use closes the reader. A missing
            // file or a read error leaves address null.
            address = BufferedReader(FileReader(File("/sys/class/net/$interfaceName/address"))).use { it.readLine() }
        } catch (ignored: Exception) {
            //ignored
        }

        return address
    }

    /**
     * 通过java程序方式找到当前MAC地址
     *
     * @param type ETH0 eth0, other wlan0
     * @return 返回当前MAC地址
     */
    private fun getMacFromHardware(type: Int): String? {
        try {
            var interfaceName = "wlan0"
            if (type == ETH0) {
                interfaceName = "eth0"
            }
            //获取网络接口列表
            val all = Collections.list(NetworkInterface.getNetworkInterfaces())
            // The method returns at the first interface whose name matches ignoring case. A null
            // hardware address there ends the search with null.
            for (nif in all) {
                //如果网络接口名称匹配
                if (nif.name.equals(interfaceName, ignoreCase = true)) {
                    //获取网络接口的硬件地址
                    val macBytes = nif.hardwareAddress ?: return null
                    //定义StringBuilder对象
                    val macText = StringBuilder()
                    //遍历硬件地址字符，将硬件字符通过拼接的方式连接成字符串
                    for (b in macBytes) {
                        // Each byte becomes two upper-case hex digits followed by a colon, so
                        // bytes 0x0A and 0xFF give "0A:FF:" before trimming.
                        macText.append(String.format("%02X:", b))
                    }

                    //如果硬件地址有值，删除最后的冒号
                    if (macText.isNotEmpty()) {
                        // Dropping the trailing colon gives the usual 17-character form for six
                        // bytes.
                        macText.deleteCharAt(macText.length - 1)
                    }
                    //将获取到的硬件信息转换为String类型返回
                    return macText.toString()
                }
            }
        } catch (ignored: Exception) {
        }

        //如果Mac地址都获取不到，则直接返回空
        return null
    }

    fun getMac(context: Context?): String {
        var mac: String? = getMacFromHardware(ETH0)
        if (mac != null && !_02_MAC.equals(mac, ignoreCase = true)) {
            return mac
        }
        mac = getMacAddress(ETH0)
        if (mac != null && !_02_MAC.equals(mac, ignoreCase = true)) {
            return mac
        }
        // Below Android M the WifiManager address is tried. From M up to before N, wlan0's sysfs
        // file is read. On N and later, the wlan0 interface is enumerated.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            mac = getWifiMacDefault(context)
            if (mac != null && !_02_MAC.equals(mac, ignoreCase = true)) {
                return mac
            }
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            mac = getMacAddress(WIFI)
            if (mac != null && !_02_MAC.equals(mac, ignoreCase = true)) {
                return mac
            }
        } else {
            mac = getMacFromHardware(WIFI)
            if (mac != null && !_02_MAC.equals(mac, ignoreCase = true)) {
                return mac
            }
        }
        return _00_MAC
    }

    private const val ETH0 = 0x10

    /**
     * WIFI is 0x20, and the helpers use wlan0 for any value other than ETH0.
     */
    private const val WIFI = ETH0 shl 1
}
