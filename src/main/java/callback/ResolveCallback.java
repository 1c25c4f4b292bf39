/*
 * Receives the DNS records produced from one parsed resolution result.
 */
package callback;

import java.util.List;

import model.DnsRecord;

public interface ResolveCallback {
    void onIpsParsed(List<DnsRecord> records);
}
