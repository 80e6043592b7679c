package lab.prada.collage.controller;

public class ImageClientHolder {
    /**
     * Created on the first getClient call and reused after that.
     */
    private static com.d.a.b_2 client;
    public static com.d.a.b_2 getClient(){
        if(client == null){
            client = new com.d.a.b_2();
        }
        return client;
    }
}
