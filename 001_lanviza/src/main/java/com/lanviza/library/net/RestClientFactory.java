package com.lanviza.library.net;

/**
 * Returns a new RestClient on every call. Nothing is cached or shared between clients.
 */
public class RestClientFactory {

  public RestClientFactory() {
  }

  public RestClient getRestClient(String endpoint){
    return new RestClient(endpoint);
  }

}
