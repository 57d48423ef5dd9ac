/*
 * Holds one link of a product ID to a shelf number and a sort number, with plain getters and
 * setters and no checks on the values.
 */
package jp.co.renvelor.papylessapps.data.bookdata;

public class RelationData {
	
	private String prd_id;
	private int shelf_no;
	private int sort_no;
	
	public RelationData(String prd_id,int shelf_no,int sort_no)
	{
		this.prd_id = prd_id;
		this.shelf_no = shelf_no;
		this.sort_no = sort_no;
	}
	
	public void setPrdId(String prd_id)
	{
		this.prd_id = prd_id;
	}
	
	public void setShelfNo(int shelf_no)
	{
		this.shelf_no = shelf_no;
	}
	
	public void setSortNo(int sort_no)
	{
		this.sort_no = sort_no;
	}
	
	public String getPrdId()
	{
		return prd_id;
	}
	
	public int getShelfNo()
	{
		return shelf_no;
	}
	
	public int getSortNo()
	{
		return sort_no;
	}
}
