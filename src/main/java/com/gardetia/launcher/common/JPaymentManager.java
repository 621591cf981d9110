/*
 * Carries payment orders between components as broadcasts. Callers fill a JPaymentOrder with eight
 * string fields, and a JPaymentSender flattens it into a Bundle with ToBundle and broadcasts it
 * under a request or reply action. A JPaymentReceiver registered through StartServer rebuilds the
 * order with FromBundle and hands it to a JPaymentListener. Sender, receiver and order are inner
 * classes, so they all share the outer instance's mContext, which sends and registers the
 * broadcasts. Both sending and receiving use the permission MainCommon.BROADCAST_PERMISSION, and
 * the receiver only hears orders sent between its StartServer and StopServer calls.
 */
package com.gardetia.launcher.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

public class JPaymentManager
{
	private static boolean D = true;
	private static String TAG = "++JPaymentManager++";
	
	/**
	 * Action strings for the two broadcast kinds; the receiver's filter and its onReceive dispatch
	 * match on these exact values.
	 */
	public static final String JPaymentManager_Order_Request = "JPaymentManager_Order_Request";
	public static final String JPaymentManager_Order_Reply = "JPaymentManager_Order_Reply";
    /**
     * Bundle keys for each order field; ToBundle and FromBundle must use the same key per field,
     * or that field arrives empty.
     */
    public static final String JPaymentManager_Order_OrderId = "JPaymentManager_Order_OrderId";
	public static final String JPaymentManager_Order_UserId = "JPaymentManager_Order_UserId";
	public static final String JPaymentManager_Order_ItemName = "JPaymentManager_Order_ItemName";
	public static final String JPaymentManager_Order_ItemDescribe = "JPaymentManager_Order_ItemDescribe";
	public static final String JPaymentManager_Order_HttpCallback = "JPaymentManager_Order_HttpCallback";
	public static final String JPaymentManager_Order_Price = "JPaymentManager_Order_Price";
	public static final String JPaymentManager_Order_GoodsId = "JPaymentManager_Order_GoodsId";
	public static final String JPaymentManager_Order_Status = "JPaymentManager_Order_Status";
	
	/**
	 * Shared by every sender and receiver created from this instance for sendBroadcast,
	 * registerReceiver and unregisterReceiver, so it must be non-null before any of them is used.
	 */
	private Context mContext = null;
	
	public JPaymentManager(Context context)
	{
		if (D)
			Log.e (TAG, " +++ JPaymentManager +++ ");
		mContext = context;
	}
	
	public JPaymentOrder GetPaymentOrder()
	{
		return new JPaymentOrder();
	}
	
	public JPaymentSender GetPaymentSender()
	{
		return new JPaymentSender();
	}
	
	/**
	 * Each call creates a new order and a new sender, so nothing is kept between calls; the order
	 * goes out under the request action.
	 */
	public void SendRequestPayBroadCast (String OrderID,String UserID,String ItemName,String ItemDescribe,String HttpCallback,String Price,String GoodsID,String Status)
	{
		JPaymentOrder pay_data = GetPaymentOrder();
		Log.e(TAG,"OrderID : " + OrderID + " UserID : " + UserID + " ItemName : " + ItemName + " ItemDescribe : " + ItemDescribe + " HttpCallback : " + HttpCallback + " Price " + Price + " GoodsID " + GoodsID);
		pay_data.SetPaymentData(OrderID,  UserID,  ItemName,  ItemDescribe, HttpCallback,  Price,  GoodsID,  Status);
		GetPaymentSender().SendPaymentRequest(pay_data);
	}

	/**
	 * Same as SendRequestPayBroadCast except the order goes out under the reply action, which the
	 * receiver routes to onReplyPayment instead of onRequestPayment.
	 */
	public void SendReplyPayBroadCast (String OrderID,String UserID,String ItemName,String ItemDescribe,String HttpCallback,String Price,String GoodsID,String Status)
	{
		JPaymentOrder pay_data = GetPaymentOrder();
		Log.e(TAG,"OrderID : " + OrderID + " UserID : " + UserID + " ItemName : " + ItemName + " ItemDescribe : " + ItemDescribe + " HttpCallback : " + HttpCallback + " Price " + Price + " GoodsID " + GoodsID);
		pay_data.SetPaymentData(OrderID,  UserID,  ItemName,  ItemDescribe, HttpCallback,  Price,  GoodsID,  Status);
		GetPaymentSender().SendPaymentReply(pay_data);
	}

	/**
	 * Only creates the receiver; nothing reaches the listener until StartServer is called on it.
	 */
	public JPaymentReceiver GetPaymentReceiver(JPaymentListener listen) 
	{
		return new JPaymentReceiver(listen);
	}
	

    public class JPaymentOrder
	{
    	/**
    	 * Fields default to empty strings, so an order that was never filled still writes every
    	 * key in ToBundle.
    	 */
    	public String m_OrderId = "";
    	public String m_UserId = "";
    	public String m_ItemName = "";
    	public String m_ItemDescribe = "";
    	public String m_HttpCallback = "";
    	public String m_Price = "";
    	public String m_GoodsId = "";
    	public String m_Status = "";
    	
		public JPaymentOrder()
		{

		}
		
		/**
		 * Stores the arguments as given, without checks, so a null argument is kept as null and
		 * put into the bundle as null.
		 */
		public void SetPaymentData(String OrderID,String UserID,String ItemName,String ItemDescribe,String HttpCallback,String Price,String GoodsID,String Status)
		{
			m_OrderId = OrderID;
			m_UserId = UserID;
			m_ItemName = ItemName;
			m_ItemDescribe = ItemDescribe;
			m_HttpCallback = HttpCallback;
			m_Price = Price;
			m_GoodsId = GoodsID;
			m_Status = Status;
			if (D)
				Log.e(TAG,"OrderID : " + OrderID + " UserID : " + UserID + " ItemName : " + ItemName + " ItemDescribe : " + ItemDescribe + " HttpCallback : " + HttpCallback + " Price " + Price + " GoodsID " + GoodsID);
		}
		public Bundle ToBundle()
		{
			Bundle bundle = new Bundle();
			bundle.putString(JPaymentManager_Order_OrderId, m_OrderId);
			bundle.putString(JPaymentManager_Order_UserId, m_UserId);
			bundle.putString(JPaymentManager_Order_ItemName, m_ItemName);
			bundle.putString(JPaymentManager_Order_ItemDescribe, m_ItemDescribe);
			bundle.putString(JPaymentManager_Order_HttpCallback, m_HttpCallback);
			bundle.putString(JPaymentManager_Order_Price, m_Price);
			bundle.putString(JPaymentManager_Order_GoodsId, m_GoodsId);
			bundle.putString(JPaymentManager_Order_Status, m_Status);
			return bundle;
		}
		
		/**
		 * Bundle.getString with a default returns the empty string when a key is missing or its
		 * value is null. For example, a bundle holding only the order ID yields an order whose
		 * other seven fields are empty, and a field sent as null also arrives empty.
		 */
		public void FromBundle(Bundle bundle)
		{
			m_OrderId = bundle.getString(JPaymentManager_Order_OrderId, ""); 
			m_UserId = bundle.getString(JPaymentManager_Order_UserId, ""); 
			m_ItemName = bundle.getString(JPaymentManager_Order_ItemName, ""); 
			m_ItemDescribe = bundle.getString(JPaymentManager_Order_ItemDescribe, ""); 
			m_HttpCallback = bundle.getString(JPaymentManager_Order_HttpCallback, ""); 
			m_Price = bundle.getString(JPaymentManager_Order_Price, ""); 
			m_GoodsId = bundle.getString(JPaymentManager_Order_GoodsId, ""); 
			m_Status = bundle.getString(JPaymentManager_Order_Status, ""); 
		}

	}

    /**
     * Callback for received orders; which method runs depends only on the broadcast action, never
     * on m_Status.
     */
    public interface JPaymentListener
    {
         public void onRequestPayment(JPaymentOrder data);
         
         public void onReplyPayment(JPaymentOrder data);
         
    }
 	
    public class JPaymentSender
    {
    	public void SendPaymentRequest(JPaymentOrder data)
    	{
    		
    		Intent intent = new Intent();
    	    intent.setAction(JPaymentManager_Order_Request);
    	    intent.putExtras(data.ToBundle());
    	    // Only receivers holding the permission get this broadcast.
    	    mContext.sendBroadcast(intent, MainCommon.BROADCAST_PERMISSION);
    	}
    	
    	public void SendPaymentReply(JPaymentOrder data)
    	{  
    		Intent intent = new Intent();
    	    intent.setAction(JPaymentManager_Order_Reply);
    	    intent.putExtras(data.ToBundle());
    	    mContext.sendBroadcast(intent, MainCommon.BROADCAST_PERMISSION);
    	}
    }  
 
    public class JPaymentReceiver
    {
    	/**
    	 * Kept so StopServer can unregister the same instance that StartServer registered.
    	 */
    	public BroadcastReceiver mBroadcastReceiver;
    	public JPaymentListener mPaymentListener;
    	
    	public JPaymentReceiver(JPaymentListener listen) 
    	{
    		mPaymentListener = listen;
		}
    	
    	/**
    	 * Each call creates and registers a new receiver and overwrites mBroadcastReceiver, so
    	 * StopServer can reach only the latest one; pair each start with one stop.
    	 */
    	public void StartServer()
    	{
    		mBroadcastReceiver = new BroadcastReceiver() 
    		{
    			@Override  
    		    public void onReceive(Context context, Intent intent)	
    			{
    		        String action = intent.getAction();
    		        // Intents without an action or extras are ignored silently, and with a null
    		        // listener the order is rebuilt and then dropped.
    		        if (action != null)
    		        {
    		        	if (action.equals(JPaymentManager_Order_Request))
    		        	{
    		        		Bundle bundle = intent.getExtras();
    		        		if (bundle != null)
    		        		{
    		        			// A new order is built per broadcast, so a listener can keep it
    		        			// without the next delivery changing it.
    		        			JPaymentOrder data = new JPaymentOrder();
    		        			data.FromBundle(bundle);
    		        			if (mPaymentListener != null)
    		        				mPaymentListener.onRequestPayment(data);
    		        		}
    		        	}
    		        	else if (action.equals(JPaymentManager_Order_Reply))
    		        	{
    		        		Bundle bundle = intent.getExtras();
    		        		if (bundle != null)
    		        		{
    		        			JPaymentOrder data = new JPaymentOrder();
    		        			data.FromBundle(bundle);
    		        			if (mPaymentListener != null)
    		        				mPaymentListener.onReplyPayment(data);
    		        		}
    		        	}
    		        }
    		    }  
    		};  
    		
    		IntentFilter filter = new IntentFilter();
    		filter.addAction(JPaymentManager_Order_Request);
    		filter.addAction(JPaymentManager_Order_Reply);
    		// Broadcasters must hold the permission for their intents to reach this receiver; the
    		// null handler makes onReceive run on the main thread.
    		mContext.registerReceiver(mBroadcastReceiver, filter, MainCommon.BROADCAST_PERMISSION, null);
    	}
    	
    	/**
    	 * Must follow StartServer on the same object, since it unregisters the receiver that call
    	 * stored.
    	 */
    	public void StopServer()
    	{
    		if (D)
    			Log.e(TAG, " ----- BroadcastReceiver --- StopServer");
    		mContext.unregisterReceiver(mBroadcastReceiver);
    	}

    }
}
