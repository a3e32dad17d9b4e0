/*
 * Holds one radio station's record (a numeric id, a string station id, a name, a stream URL, a
 * picture URL and a favourite flag) and exposes each field through a plain getter and setter.
 */
package com.fenlevio.tuneinpunjabi;

public class StationGetterSetter {
	int _id;
	String _station_id;
	String _stationname;
	String _stationurl;
	String _stationpictureurl;
	/**
	 * The favourite flag is kept as text, so callers compare its string value rather than testing
	 * a boolean.
	 */
	String _isfav;
	
	public StationGetterSetter(){
		
	}
	/**
	 * Arguments run id, name, stream URL, picture URL, station id, flag; the station id comes
	 * fifth, unlike the field order, so callers must match this order.
	 */
	public StationGetterSetter(int id, String name, String _stationurl, String _stationpictureurl, String stationid, String isfav){
		this._id = id;
		this._station_id = stationid;
		this._stationname = name;
		this._stationurl = _stationurl;
		this._stationpictureurl = _stationpictureurl;
		this._isfav = isfav;
		}
	
	/**
	 * _id keeps its default of 0 here until setID is called.
	 */
	public StationGetterSetter(String name, String _stationurl, String _stationpictureurl, String stationid, String isfav){
		this._stationname = name;
		this._stationurl = _stationurl;
		this._stationpictureurl = _stationpictureurl;
		this._station_id = stationid;
		this._isfav = isfav;
		
		}
	
	
	public int getID(){
		return this._id;
	}
	
	public void setID(int id){
		this._id = id;
	}
	public String getStationID(){
		return this._station_id;
	}
	
	public void setStationID(String id){
		this._station_id = id;
	}
	public String getStationName(){
		return this._stationname;
	}
	
	public void setStationName(String name){
		this._stationname = name;
	}
	
	public String getStationUrl(){
			return this._stationurl;
		}
		
		public void setStationUrl(String _stationurl){
		this._stationurl =_stationurl;
		}

	public String getStationPictureUrl(){
			return this._stationpictureurl;
		}
		
		public void setStationPictureUrl(String _stationpictureurl){
		this._stationpictureurl =_stationpictureurl;
		}
		public String getisfav(){
			return this._isfav;
		}
		
		public void setisfav(String isfav){
		this._isfav =isfav;
		}
		
	}
