/*
 * Builds senders for an endpoint: getRestClient returns a RestClient, while the factory method
 * create returns a plain EventSender instead.
 */
package com.lanviza.library.net;

import com.lanviza.network.sender.EventSender;
import com.lanviza.network.sender.EventSenderFactory;

public class RestClientFactory implements EventSenderFactory {

  public RestClientFactory() {
  }

  public RestClient getRestClient(String endpoint){
    return new RestClient(endpoint);
  }

  @Override
  public EventSender create(String endpoint) {
    return new EventSender(endpoint);
  }

}
