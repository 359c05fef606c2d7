/*
 * Builds xmemcached clients whose server list comes from configuration. The static block reads the
 * keys memcached.client.1, memcached.client.2 and so on into ADDRESS_LIST once, when the class
 * loads. The no-argument constructor hands that list to XMemcachedClientBuilder. build returns
 * null instead of throwing when connecting fails, and it thins out repeated identical error logs.
 */
package com.hp.hpl.ccs.jobserver.helper;

import com.hp.hpl.ccs.helper.ConfigProperties;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import net.rubyeye.xmemcached.MemcachedClient;
import net.rubyeye.xmemcached.XMemcachedClientBuilder;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MemcachedClientBuilder extends XMemcachedClientBuilder {
    private static final Log log = LogFactory
            .getLog(MemcachedClientBuilder.class);

    /**
     * Last failure message logged and the count of identical repeats since then; both are kept per
     * builder instance.
     */
    private String lastLogMessage = null;

    private int outputCount = 0;

    final static List<InetSocketAddress> ADDRESS_LIST = new ArrayList<InetSocketAddress>();

    @Override
    public MemcachedClient build() throws IOException {
        // Any exception from the parent build is caught here, so callers must handle a null
        // client.
        try {
            return super.build();
        } catch (Exception e) {
            String msg = "::::[build]try to connect memcached failed ->"
                    + e.getMessage();
            // A new message is logged at once; the same message again is logged only on every 12th
            // repeat, so failures 1, 13 and 25 of one message are written.
            if (!msg.equals(lastLogMessage)) {
                lastLogMessage = msg;
                outputCount = 0;
                log.error(msg);
            } else {
                outputCount++;
                if (outputCount >= 12) {
                    outputCount = 0;
                    log.error(msg);
                }
            }
        }

        return null;
    }

    static {
        int startIndex = 1;
        String clientHost;
        String clientPort;
        String clientStr = "n/a";
        clientStr = ConfigProperties.getInstance().getString(
                "memcached.client." + String.valueOf(startIndex));
        // Reading stops at the first missing or empty key, so a gap in the numbering hides every
        // later entry.
        while (clientStr != null && !clientStr.isEmpty()) {
            // Host and port are split at the last colon, so a value like name:11211 gives host
            // name and port 11211.
            int idx = clientStr.lastIndexOf(":");
            clientHost = clientStr.substring(0, idx);
            clientPort = clientStr.substring(idx + 1);
            InetSocketAddress address = new InetSocketAddress(clientHost,
                    Integer.parseInt(clientPort));
            ADDRESS_LIST.add(address);
            startIndex++;
            clientStr = ConfigProperties.getInstance().getString(
                    "memcached.client." + String.valueOf(startIndex));
        }
        log.info("count of memcached server is " + ADDRESS_LIST.size());
    }

    public MemcachedClientBuilder() {
        super(ADDRESS_LIST);
    }

    /**
     * 初始化方法
     * 
     * @param addressList
     */
    public MemcachedClientBuilder(List<InetSocketAddress> addressList) {
        super(addressList);
    }

    /**
     * 增加权重的初始化
     * 
     * @param addressList
     * @param weights
     */
    public MemcachedClientBuilder(List<InetSocketAddress> addressList,
            int[] weights) {
        super(addressList, weights);
    }
}
