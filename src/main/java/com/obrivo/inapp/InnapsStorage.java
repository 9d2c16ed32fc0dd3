/*
 * Holds one shared, mutable list of SkuDetails, created once in a static initializer. Callers fill
 * and clear the list directly, look up entries by SKU, and log its contents.
 */
package com.obrivo.inapp;

import com.obrivo.external.Utils;

import java.util.ArrayList;
import java.util.List;

public class InnapsStorage {					
		private static InnapsStorage instance;
		public List<SkuDetails> Data;
		
		public static InnapsStorage GetInstance()
		{
			return instance;
		}
		
		static {
			instance = new InnapsStorage();
		}
		
		public InnapsStorage()
		{
			Data = new ArrayList<SkuDetails>();
		}
		
		
		/**
		 * Linear scan comparing SKUs by value; returns the first match, or null when nothing
		 * matches or the list is empty.
		 */
		public SkuDetails GetInnapSkuDetails(String sku)
		{
			
			for (int i = 0; i <  Data.size(); i++) {
					if (Data.get(i).getSku().equals(sku))
					{
						return Data.get(i);
					}
			}
			
			return null;		
		}
		
		public void DebugPrint()
		{
			for (int i = 0; i <  Data.size(); i++) {
					Utils.Log( "DebugPrint::InnapsStorage item="+Data.get(i).getSku());
					if (Data.get(i).getSku() == "com.obrivo.slasharena.coins_1")
					{
						Utils.Log( "DebugPrint::InnapsStorage com.obrivo.slasharena.coins_1 found #1");
					}

					if (Data.get(i).getSku().equals("com.obrivo.slasharena.coins_1"))
					{
						Utils.Log( "DebugPrint::InnapsStorage com.obrivo.slasharena.coins_1 found #2");
					}
			}
		}
}
