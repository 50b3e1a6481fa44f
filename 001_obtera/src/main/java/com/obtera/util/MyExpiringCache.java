/*
 * Fills the base cache with five fixed string pairs in load(), which the base constructor and
 * reload() call.
 */
package com.obtera.util;

public class MyExpiringCache extends ExpiringCache<String, String> {

    public MyExpiringCache(final int maxSize, final int itemTTL, final int cacheTTL) {
        // Both TTLs are in seconds; the base multiplies them by 1000 and ticks once per second.
        super(maxSize, itemTTL, cacheTTL);
    }

    @Override
    public int load(){
        put("1","eBay");
        put("2","Paypal");
        put("3","Google");
        put("4","Microsoft");
        put("5","IBM");
        System.out.println("loaded all:"+size());
        return 5;
    }
}
