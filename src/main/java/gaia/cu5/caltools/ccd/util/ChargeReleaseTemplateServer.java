/*
 * Loads charge release template records once, when the class is initialised, and serves them by
 * device. The static block reads a GBIN file at a configured path, falls back to a classpath
 * resource of that name when no such file exists, and keys each record by its CCD row and strip. A
 * GaiaException while reading becomes an unchecked exception during class initialisation.
 */
package gaia.cu5.caltools.ccd.util;

import gaia.cu1.tools.dal.gbin.GbinFactory;
import gaia.cu1.tools.dal.gbin.GbinReader;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.exception.GaiaRuntimeException;
import gaia.cu1.tools.util.props.PropertyLoader;
import gaia.cu5.caltools.ccd.dm.ChargeReleaseTemplate;
import gaia.cu5.caltools.ccd.fitter.OneDCRFitter;
import gaia.cu5.caltools.infra.dataset.Device;
import gaia.cu5.caltools.util.IOUtil;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChargeReleaseTemplateServer {

    /** Logger */
    protected static final Logger LOGGER = LoggerFactory.getLogger(ChargeReleaseTemplateServer.class.getCanonicalName());

    private static Map<Device, ChargeReleaseTemplate> CHARGE_RELEASE_TEMPLATE_BY_DEV;

    static {
        try {
            CHARGE_RELEASE_TEMPLATE_BY_DEV = new EnumMap<>(Device.class);
            // The property key is this class's canonical name followed by ".dataFilePath".
            String dataFilePath = PropertyLoader.getProperty(ChargeReleaseTemplateServer.class.getCanonicalName() + ".dataFilePath");
            LOGGER.info("CRT data file path: " + dataFilePath);
            File dataFile = new File(dataFilePath);

            List<ChargeReleaseTemplate> recs;

            if (dataFile.exists()) {
                recs = IOUtil.readGbin(dataFile, ChargeReleaseTemplate.class);
            } else {
                // The leading slash makes the path absolute from the classpath root, resolved
                // through OneDCRFitter's class loader.
                InputStream is = OneDCRFitter.class.getResourceAsStream("/" + dataFilePath);
                GbinReader<ChargeReleaseTemplate> gbinReader = GbinFactory.getGbinReader(is);
                recs = new ArrayList<>();
                gbinReader.readAllToList(recs);
                gbinReader.close();
            }

            for (ChargeReleaseTemplate rec : recs) {
                // When two records share a device, the later one replaces the earlier one.
                CHARGE_RELEASE_TEMPLATE_BY_DEV.put(Device.of(rec.getCcdRow(), rec.getCcdStrip()), rec);
            }
        } catch (GaiaException e) {
            throw new GaiaRuntimeException("Unable to read template charge release records", e);
        }
    }

    public static ChargeReleaseTemplate getChargeReleaseTemplate(Device dev) {
        // Returns null for any device that has no template.
        return CHARGE_RELEASE_TEMPLATE_BY_DEV.get(dev);
    }

}
