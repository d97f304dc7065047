// Stand-in for AMap's keyword place search (its servers cannot be had): searchPOIAsyn answers on the main thread
// with the places of the stand-in place table matching the keyword (see PlaceTable.search), in the query's
// city when one is given, one page of pageSize items (pageNum counts from 1), with result code 1000.
package com.amap.api.services.poisearch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.PlaceTable;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;

import java.util.ArrayList;
import java.util.List;

public class PoiSearch {
    /** Result code of a successful search. */
    static final int CODE_SUCCESS = 1000;

    public interface OnPoiSearchListener {
        void onPoiSearched(PoiResult result, int rCode);

        void onPoiItemSearched(PoiItem item, int rCode);
    }

    public static class Query {
        private final String keyword;
        /** Kept only: the place table has no place types. */
        private final String type;
        private final String city;
        private int pageSize = 20;
        private int pageNum = 1;

        /** keyword to look for, place type ("" for any), city to search in (null or "" for anywhere). */
        public Query(String keyword, String type, String city) {
            this.keyword = keyword;
            this.type = type;
            this.city = city;
        }

        public String getQueryString() {
            return keyword;
        }

        public String getCity() {
            return city;
        }

        public int getPageSize() {
            return pageSize;
        }

        public void setPageSize(int pageSize) {
            this.pageSize = pageSize;
        }

        public int getPageNum() {
            return pageNum;
        }

        public void setPageNum(int pageNum) {
            this.pageNum = pageNum;
        }
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Query query;
    private OnPoiSearchListener listener;

    public PoiSearch(Context context, Query query) {
        this.query = query;
    }

    public void setOnPoiSearchListener(OnPoiSearchListener listener) {
        this.listener = listener;
    }

    public void searchPOIAsyn() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                List<PlaceTable.Place> found = PlaceTable.search(query.getQueryString(), query.getCity());
                int size = query.getPageSize() > 0 ? query.getPageSize() : 20;
                int from = (Math.max(1, query.getPageNum()) - 1) * size;
                ArrayList<PoiItem> page = new ArrayList<>();
                for (int i = from; i < found.size() && i < from + size; i++) {
                    PlaceTable.Place place = found.get(i);
                    page.add(new PoiItem(new LatLonPoint(place.latitude, place.longitude),
                            place.name, place.address, place.city));
                }
                if (listener != null) listener.onPoiSearched(new PoiResult(page), CODE_SUCCESS);
            }
        });
    }
}
