package tv.evnono.fiesta.network.http;

import io.reactivex.Observable;

import java.util.List;

import retrofit2.http.GET;

import tv.evnono.fiesta.data.model.app.AmtTrans;
import tv.evnono.fiesta.data.model.app.Dict;
import tv.evnono.fiesta.data.model.app.Item;

/**
 * 通道（转账、零钱转移）与字典
 */
public interface ConfigAPI {

    // 获取道具列表
    @GET("config/props")
    Observable<List<Item>> getConfigProps();

    // 获取字典
    @GET("config/dictionary")
    Observable<List<Dict>> getConfigDict();

    // 获取属性表
    @GET("config/properties")
    Observable<List<Dict>> getConfigProperties();

    // 获取零钱转移表
    @GET("config/amttransform")
    Observable<List<AmtTrans>> getConfigAmtTrans();

}
