/*
 * Declares the one GET request that sends a package name and gets its checksums back as JSON.
 */
package com.velsarel.kioskbrowserprovisioner;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.Query;

public interface RetrofitClient {

	@GET("/packagechecksum.php")
	@Headers("Accept: application/json")
	Call<ChecksumResult> getChecksum(@Query("packagename") String packageName);
}
