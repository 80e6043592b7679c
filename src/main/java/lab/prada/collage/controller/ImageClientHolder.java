/*
 * Creates one shared Otto event bus on first request and returns that same bus on every call.
 */
package lab.prada.collage.controller;

public class ImageClientHolder {
    private static com.squareup.otto.Bus client;
    public static com.squareup.otto.Bus getClient(){
        if(client == null){
            client = new com.squareup.otto.Bus();
        }
        return client;
    }
}
