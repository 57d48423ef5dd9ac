/*
 * Holds one book's catalogue and rental fields, and converts the stored rental end time, a
 * "yyyy-MM-dd HH:mm:ss" string in Japan time, into other forms. Each rental getter first checks
 * for a value starting with "9999" and returns "9999" (or 9999 as a number) without parsing.
 * Otherwise it parses with SimpleDateFormat and yields an empty string or 0 if parsing fails.
 * rental_end must not be null when those getters run, because startsWith is called on it directly.
 */
package jp.co.renvelor.papylessapps.data.bookdata;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class BookData {
	
	private String prd_id;
	private String title;
	private String ext = "";
	private int openlr = 1;
	private String description = "";
	private String regist_date = "";
	private String update_date = "";
	private boolean flg_new = false;
	private String user_id = "";
	/**
	 * Rental end as a Japan-time string in yyyy-MM-dd HH:mm:ss form, or a value starting with
	 * 9999, which the getters pass through as 9999.
	 */
	private String rental_end = ""; //"2012-08-11 11:00:00"

	private int page_max = 0;
	
	public BookData(String prd_id,String title,String ext,int openlr,int page_max,
					String description,String regist_date,String update_date,
					boolean flg_new,String user_id,String rental_end)
	{
		this.prd_id = prd_id;
		this.title = title;
		this.ext = ext;
		this.openlr = openlr;
		
		this.page_max = page_max;
		
		this.description = description;
		this.regist_date = regist_date;
		this.update_date = update_date;
		this.flg_new = flg_new;
		this.user_id = user_id;
		this.rental_end = rental_end;
	}
	
	//prd_id
	public void setPrdID(String prd_id)
	{
		this.prd_id = prd_id;
	}
	public String getPrdID()
	{
		return this.prd_id;
	}
	
	//title
	public void setTitle(String title)
	{
		this.title = title;
	}
	public String getTitle()
	{
		return this.title;
	}
	
	//先頭と末尾だけを残し、間をmid_stringで省略したタイトル
	public String getSubTitle(int top_sub_num,int last_sub_num,String mid_string)
	{
		
		String sub_title;
		
		// A null title gives an empty string. A title no longer than top_sub_num + last_sub_num is
		// returned whole. A longer one keeps its first top_sub_num and last last_sub_num
		// characters around mid_string, e.g. "ABCDEFGHIJ" with 3, 2 and "..." gives "ABC...IJ".
		if(title==null){
			 sub_title = "";	
		}else{
			int title_lenght = title.length();
			if(title_lenght <= top_sub_num + last_sub_num){
				sub_title = title;
			}else{
				sub_title = title.substring(0, top_sub_num) + mid_string + title.substring(title_lenght-last_sub_num,title_lenght);
			}
		}
		
		return sub_title;
	} 
	
	//Openlr
	public void setOpenlr(int openlr){
		this.openlr = openlr;
	}
	public int getOpenlr(){
		return this.openlr;
	}
	
	//ext
	public void setExt(String ext){
		this.ext = ext;
	}
	public String getExt(){
		return this.ext;
	}
	
	//description
	public void setDescription(String description){
		this.description = description;
	}
	public String getdescription(){
		return this.description;
	}	
	
	//page_max
	public void setPageMax(int page_max){
		this.page_max = page_max;
	}
	public int getPageMax(){
		return this.page_max;
	}
	
	//RegistDate
	public void setRegistdate(String regist_date){
		this.regist_date = regist_date;
	}
	public String getRegistDate(){
		return this.regist_date;
	}
	public void setUpdatedate(String update_date){
		this.update_date = update_date;
	}
	public String getUpdateDate(){
		return this.update_date;
	}
	public void setFlgNew(boolean flg_new){
		this.flg_new = flg_new;
	}
	public boolean getFlgNew(){
		return this.flg_new;
	}	
	
	public void setUserID(String user_id){
		this.user_id = user_id;
	}
	public String getUserID(){
		return this.user_id;
	}
	
	//レンタル期限 (UTC+9)
	public void setRentalEndJST(String rental_end)
	{
		this.rental_end = rental_end;
	}
	public String getRentalEndJST()
	{
		return this.rental_end;
	}	
	//レンタル期限 端末タイムゾーン
	public String getRentalEndDev()
	{
		String str_ymd = "";
		if(rental_end.startsWith("9999")){
			str_ymd = "9999";
		}else{
			SimpleDateFormat format = new
		        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPAN);
			// Parses in Japan time and formats in the device's default zone, so the same instant
			// is shown in local wall-clock time; e.g. on a UTC device "2012-08-11 11:00:00"
			// becomes "2012-08-11 02:00:00". A ParseException leaves the result empty.
			format.setTimeZone(TimeZone.getTimeZone("JST"));
			SimpleDateFormat format_out = new
		        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
			format_out.setTimeZone(TimeZone.getDefault());
			try {
		        Date date = format.parse(rental_end);
		        str_ymd = format_out.format(date);
		            
		    } catch (ParseException e) {
		        e.printStackTrace();
		    } 
		}
		return str_ymd;
	}
	//レンタル期限 yyyyMMddHHmmss 日本時間(UTC+9)
	public String getRentalEndYmdHisJSTString()
	{
		String str_ymd = "";
		if(rental_end.startsWith("9999")){
			str_ymd = "9999";
		}else{
			// Neither formatter gets a zone, so both use the device default and the fields are
			// rearranged rather than converted: "2012-08-11 11:00:00" becomes "20120811110000".
			SimpleDateFormat date_converter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.JAPAN);
			
			SimpleDateFormat date_converter2 = new SimpleDateFormat("yyyyMMddHHmmss",Locale.JAPAN);
			 
			try {
		        Date date = date_converter.parse(rental_end);
		        str_ymd = date_converter2.format(date);
		            
		    } catch (ParseException e) {
		        e.printStackTrace();
		    }
		}
		return str_ymd;
	}
	//レンタル期限 yyyyMMddHHmmss 端末タイムゾーン
	public String getRentalEndYmdHisDevString()
	{
		String str_ymd = "";
		if(rental_end.startsWith("9999")){
			str_ymd = "9999";
		}else{
			SimpleDateFormat date_converter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.JAPAN);
			// Same Japan-to-device conversion as getRentalEndDev but written without separators,
			// e.g. "20120811020000" on a UTC device.
			date_converter.setTimeZone(TimeZone.getTimeZone("JST"));
			
			SimpleDateFormat date_converter2 = new SimpleDateFormat("yyyyMMddHHmmss",Locale.getDefault());
			
			date_converter2.setTimeZone(TimeZone.getDefault());
			
			try {
		        Date date = date_converter.parse(rental_end);
		        str_ymd = date_converter2.format(date);
		            
		    } catch (ParseException e) {
		        e.printStackTrace();
		    }
		}
		return str_ymd;
	}
	
    //レンタル期限 UNIX時間(秒)
    public long getRentalEndTime2(){ 
    	long time;
    	
		if(rental_end.startsWith("9999")){
			// This 9999 is the same marker as the "9999" string in the other getters, not a count
			// of seconds.
			time = 9999;
			
		}else{
	        SimpleDateFormat sdf = new SimpleDateFormat();
			
	        TimeZone tzSystem = TimeZone.getTimeZone("JST");

	        sdf.applyPattern("yyyy-MM-dd HH:mm:ss");

	        sdf.setTimeZone(tzSystem);

	        // Stays 0 if parsing fails. On success the milliseconds since the epoch are divided by
	        // 1000, truncating; e.g. "1970-01-01 09:00:10" in Japan time (UTC+9) gives 10.
	        time = 0;
	        
			try {
			        Date d = sdf.parse(rental_end);
			        time = d.getTime()/1000;
			            
			    } catch (ParseException e) {
			        e.printStackTrace();
			    } 
		}
	    return time;
    	
    }
	
}
