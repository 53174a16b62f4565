package com.torrazo.richclient.datasource.definition;

import com.torrazo.support.HashBuilder;

// == the DBIID class is used to identify an individual file / table == //
public class DataSourceId
	{
		// == the number of the data source as known by the Data Source Provider == //
		private int dataSourceNumber;

		// == the instance number provided by the Data Source Provider == //
		private int instanceNumber;

		public int getDataSourceNumber()
		{
			return dataSourceNumber;
		}

		public void setDataSourceNumber(int dataSourceNumber)
		{
			this.dataSourceNumber = dataSourceNumber;
		}

		public int getInstanceNumber()
		{
			return instanceNumber;
		}

		public void setInstanceNumber(int instanceNumber)
		{
			this.instanceNumber = instanceNumber;
		}
		
		/**
		 * Built from the same two numbers that equals compares, so equal ids hash alike. Both
		 * numbers are mutable, so changing one while the id is a hash key makes it unfindable.
		 */
		@Override
		public int hashCode()
		{
			int hash = new HashBuilder(23, 37).
			append(getDataSourceNumber()).
			append(getInstanceNumber()).getHash();
			return hash;
		}
		
			/**
			 * Both numbers start at 0.
			 */
			public DataSourceId()
		{
		}

		public DataSourceId(int dataSourceNumber, int instanceNumber)
		{
			this.dataSourceNumber = dataSourceNumber;
			this.instanceNumber = instanceNumber;
		}

		/**
		 * Null or an object of another type gives false.
		 */
		public boolean equals(Object object)
		{
			boolean equals = false;

			if (object != null)
			{
				if (object instanceof DataSourceId)
				{
					DataSourceId dbiID = (DataSourceId)object;

					if (this.getDataSourceNumber() == dbiID.getDataSourceNumber() && this.getInstanceNumber() == dbiID.getInstanceNumber())
					{
						equals = true;
					}
				}
			}

			return equals;
		}

		public String toString()
		{
			return "{DataSourceId: " + dataSourceNumber + "," + instanceNumber + "}";
		}

	}
