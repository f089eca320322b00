/*
 * Produces the rows for the control-log result report from the CommonShowDetailEntry that the form
 * plugin puts in the query's custom parameters under dimmaterule. Each entry column becomes a
 * string column, except the one keyed index, which becomes an integer column, and each row array
 * is copied into an in-memory dataset. Without that parameter an empty dataset with no columns is
 * returned.
 */
package kd.epm.eb.formplugin.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.streamsource.CollectionDataSet;
import kd.bos.algo.env.Environment;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;
import kd.epm.eb.common.utils.CommonShowDetailEntry;
import kd.epm.eb.common.utils.convert.Convert;

public class ControlOperLogResultListDataPlugin extends AbstractReportListDataPlugin {
    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object o) throws Throwable {
        List<Object[]> list = new ArrayList<>(16);

        if (reportQueryParam!=null && reportQueryParam.getCustomParam() !=null && reportQueryParam.getCustomParam().get("dimmaterule") !=null ) {
            CommonShowDetailEntry dimmaterule = (CommonShowDetailEntry)reportQueryParam.getCustomParam().get("dimmaterule");
            DataType[] dataTypes = new DataType[dimmaterule.getColumns().size()];
            String[] fields = new String[dimmaterule.getColumns().size()];
            // Stays -1 when the entry has no index column, which skips the integer conversion
            // below.
            int index=-1;
            for(int i =0;i<dimmaterule.getColumns().size();i++) {
                CommonShowDetailEntry.Column c = dimmaterule.getColumns().get(i);
                if ("index".equals(c.getColumnKey())) {
                    dataTypes[i] = DataType.IntegerType;
                    index = i;
                } else {
                    dataTypes[i] = DataType.StringType;
                }
                fields[i] = c.getColumnKey();
            }
            RowMeta rowMeta = new RowMeta(fields, dataTypes);
            List<Object[]> datas = new ArrayList<>(dimmaterule.getDatas().size());
            for(Object[] d:dimmaterule.getDatas()) {
                // Each row is copied before its index cell is converted, so the entry's own arrays
                // keep their original values.
                Object[] _d = new Object[d.length];
                datas.add(_d);
                System.arraycopy(d,0,_d,0,d.length);
                // Converts the index cell with Convert.toInt, passing 1 as the second argument, to
                // match the IntegerType declared for that column.
                if (index >=0) _d[index] = Convert.toInt(_d[index],1);
            }
            return new CollectionDataSet((Environment) Algo.create("querytraceolaplog"), datas, rowMeta);
        } else {
            DataType[] dataTypes = new DataType[0];
            RowMeta rowMeta = new RowMeta(new String[0], dataTypes);
            return new CollectionDataSet((Environment) Algo.create("querytraceolaplog"), list, rowMeta);
        }

    }
}
