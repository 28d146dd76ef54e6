/*
 * Holds one photo comment: its position, time, text, place and image. It moves that data between a
 * Base64 string, a bitmap and a drawable, a send map, and the local photo_comment table.
 * setPhotoBase fills the Base64 text that both getSendData and insertData use. setPhotoImage
 * decodes Base64 into raw bytes that getPhotoImage() returns. The database methods each open a
 * writable database, run one statement in a transaction, and close it.
 */
package jp.jalberel.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

public class UploadClass implements  java.io.Serializable{
    private static final long serialVersionUID = -5096608131485357695L;

    private String f_id;
    /**
     * These three start as empty strings, so unset values are sent and stored as "" rather than
     * null.
     */
    private String f_tripid="";
    private String f_datetime;
    private String f_lat;
    private String f_lon;
    private String f_comment;
    private String f_place="";
    private String f_photo;
    private String f_photobase="";
    private String f_createtime;
    private String f_updatetime;
    private String f_enable;
    /**
     * Filled only by setPhotoImage; until that is called, getPhotoImage() returns null.
     */
    private byte[] f_photoimage;

    /**
     * Reused by getSendData; each call overwrites the same keys and returns this same map.
     */
    private HashMap<String, String> mUploadData = new HashMap<String, String>();

    public String getId() {
        return f_id;
    }

    public void setId(String id) {
        f_id = id;
    }

    public String getTripid() {
        return f_tripid;
    }

    public void setTripid(String tripid) {
        f_tripid = tripid;
    }

    public String getDateTime() {
        return f_datetime;
    }

    public void setDateTime(String datetime) {
        f_datetime = datetime;
    }

    public String getLat(){
        return f_lat;
    }

    public void setLat(String lat){
        f_lat = lat;
    }

    public String getLon(){
        return f_lon;
    }

    public void setLon(String lon){
        f_lon = lon;
    }

    public String getComment(){
        return f_comment;
    }

    public void setComment(String comment){
        f_comment = comment;
    }

    public String getPhoto() {
        return f_photo;
    }

    public void setPhoto(String photo) {
        f_photo = photo;
    }

    /**
     * Loads the image over the network from f_photo. Any malformed URL or I/O error is printed,
     * and the method returns null.
     */
    public Drawable getPhotoImage(String account) {
        URL url;
        Drawable draw = null;

		try {
			// The base comes from the jalberel.media system property, with a built-in default.
			// f_photo is appended without a separator, so the base must end in a slash.
			url = new URL(System.getProperty("jalberel.media", "https://media.example/")+f_photo);
			Log.d("UploadClass", "URL:"+url);
			InputStream is  = (InputStream) url.getContent();
			draw = Drawable.createFromStream(is, "");
			is.close();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
        return draw;
    }

    public byte[] getPhotoImage() {
        return this.f_photoimage;
    }

    /**
     * Stores the decoded bytes as a side effect and returns a drawable built from them. A null
     * base64 string fails in Base64.decode.
     */
    public Drawable setPhotoImage(String base64) {

        f_photoimage= Base64.decode(base64, Base64.DEFAULT);

        BitmapFactory.Options options = new BitmapFactory.Options();
        // decodeByteArray returns null when the bytes are not a supported image.
        Bitmap bmp = BitmapFactory.decodeByteArray(f_photoimage, 0, f_photoimage.length,options);

        Drawable draw = new BitmapDrawable(bmp);

        return draw;
    }

    /**
     * Encodes the bitmap as PNG and then Base64, and stores the result in f_photobase.
     */
    public void setPhotoBase(Bitmap pic) {

        ByteArrayOutputStream o = new ByteArrayOutputStream();

        // PNG is lossless, so the quality value 100 has no effect on the output.
        pic.compress(Bitmap.CompressFormat.PNG, 100, o);

        byte[] photobyte = o.toByteArray();

        // DEFAULT inserts line breaks into the Base64 text, and those breaks are sent and stored
        // with it.
        String imageStr = Base64.encodeToString(photobyte, Base64.DEFAULT);

        this.f_photobase = imageStr;
    }

    public String getCreatetime() {
        return f_createtime;
    }

    public  void setCreatetime(String createtime) {
        f_createtime = createtime;
    }

    public String getUpdatetime() {
        return f_updatetime;
    }

    public void setUpdatetime(String Updatetime) {
        f_updatetime = Updatetime;
    }

    public String getEnable() {
        return f_enable;
    }

    public void setEnable(String Enable) {
        f_enable = Enable;
    }

    /**
     * pubflg is passed through unchanged under the "public" key. The image goes under "base64".
     */
    public HashMap<String, String> getSendData(String pubflg) {

    mUploadData.put("tripid",f_tripid);
    mUploadData.put("datetime", f_datetime);
    mUploadData.put("lat", f_lat);
    mUploadData.put("lon", f_lon);
    mUploadData.put("place", f_place);
    mUploadData.put("comment", f_comment);
    mUploadData.put("base64", f_photobase);
    mUploadData.put("public", pubflg);

    return mUploadData;
    }

    /**
     * acc fills f_account. createtime and updatetime are taken from their fields as set, so both
     * are null unless set beforehand.
     */
    public boolean insertData(Context con, String acc) {
        String sqlstr;
        DatabaseHelper DBO = new DatabaseHelper(con);

        SQLiteDatabase db = DBO.getWritableDatabase();
        db.beginTransaction();

        // values are bound as parameters so quotes in the comment or place cannot break the statement
        sqlstr = "insert into photo_comment(f_tripid,f_account,f_datetime,f_lat,f_lon,f_comment,f_place,f_photobase,createtime,updatetime,enable)Values(";
        // Ten placeholders, bound in column order from tripid to updatetime; enable is the literal
        // text '1'.
        sqlstr += "?,?,?,?,?,?,?,?,?,?,";
        sqlstr += "'1');";

        try {
            db.execSQL(sqlstr, new Object[] {f_tripid, acc, f_datetime, f_lat, f_lon,
                    f_comment, f_place, f_photobase, f_createtime, f_updatetime});
            db.setTransactionSuccessful();
        }finally {
            db.endTransaction();
            db.close();
        }
        return true;
    }

    /**
     * Removes at most the rows whose f_id matches, inside one transaction, and always returns true
     * when no exception occurs.
     */
    public boolean DeleteData(Context con,String id)
    {
        String sqlstr;

        DatabaseHelper DBO = new DatabaseHelper(con);

        SQLiteDatabase db = DBO.getWritableDatabase();

        db.beginTransaction();

        // id is joined into the statement text unquoted; for example "42" gives where f_id = 42.
        sqlstr = "delete from photo_comment where f_id = "+id;

        try {

            db.execSQL(sqlstr);
            db.setTransactionSuccessful();
        }finally {

            db.endTransaction();
            db.close();
        }

        return true;

    }

    /**
     * place must not be null. Any place containing the fixed substring is replaced by a fixed
     * placeholder label. Everything else is stored unchanged.
     */
    public void setPlace(String place) {
        if(place.indexOf("ヴィチェンツァ") == -1) {
            this.f_place = place;
        } else {
            this.f_place = "計測地不明";
        }
    }

    public String getPlace() {
        return this.f_place;
    }
}
