package com.obdaro.android.mln.app.interactor;

import com.obdaro.mlndata.network.OkNetwork;
import com.obdaro.mlndata.network.util.OkUtil;
import com.google.gson.annotations.Expose;

import java.util.Arrays;
import java.util.List;

import okhttp3.Credentials;
import okhttp3.Request;
import okhttp3.Response;
import rx.Observable;
import rx.functions.Func1;

/**
 * Signs a tester in to the app list service, which answers with the apps the tester may load.
 */
public interface AppListLoginInteractor {
    String APP_LIST_URL = "https://content-api.example/tester/apps.json";

    class App {
        @Expose public String id;
        @Expose public String name;

        @Override
        public String toString() {
            return id + "  " + name;
        }
    }

    Observable<List<App>> login(String user, String password);

    class Impl implements AppListLoginInteractor {
        private final OkNetwork network;

        public Impl(OkNetwork network) {
            this.network = network;
        }

        @Override
        public Observable<List<App>> login(String user, String password) {
            return network.execute(new Request.Builder().url(APP_LIST_URL)
                    .header("Authorization", Credentials.basic(user, password)).build())
                    .map(new Func1<Response, Response>() {
                        @Override
                        public Response call(Response response) {
                            if (!response.isSuccessful()) {
                                response.close();
                                throw new IllegalStateException("Login refused: " + response.code());
                            }
                            return response;
                        }
                    })
                    .compose(OkUtil.responseAsType(App[].class))
                    .map(new Func1<App[], List<App>>() {
                        @Override
                        public List<App> call(App[] apps) {
                            return Arrays.asList(apps);
                        }
                    });
        }
    }
}
