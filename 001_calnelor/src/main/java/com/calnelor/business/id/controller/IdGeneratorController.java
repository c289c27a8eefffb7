/*
 * Hands out batches of generated identifiers through three endpoints: Snowflake ids for one entity
 * name, Snowflake ids for each of several comma-separated names, and random UUID strings. Each
 * endpoint first turns a quantity of 0 into 1 and then rejects anything above QUANTITY before
 * building its result. The only shared state is that constant limit, so the calls can run in any
 * order. Results are returned wrapped in ResponseEntity.ok.
 */
package com.calnelor.business.id.controller;

import com.google.common.base.Splitter;
import com.calnelor.api.common.response.ResponseEntity;
import com.calnelor.api.global.IdGeneratorApi;

import io.geewit.data.jpa.essential.id.SnowflakeGenerator;
import io.geewit.utils.uuid.UUID;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Controller;

/**
 * <p>
 * IdGeneratorController
 * id 生成 Controller
 * <p/>
 */
@Tag(name = "id相关接口")
@Controller
public class IdGeneratorController implements IdGeneratorApi {
    private static final Logger log = LoggerFactory.getLogger(IdGeneratorController.class);
    /**
     * Upper bound on quantity shared by all three endpoints: 100 is accepted, while 101 throws
     * IllegalArgumentException.
     */
    private static final int QUANTITY = 100;

    /**
     * 生成业务单据 id, 如发票票据id，明细、订单等单据 id
     *
     * @param quantity   id 生成数量
     * @param entityName 实体名称
     * @return id 响应实体类
     * @see SnowflakeGenerator#id(String)
     */
    @Override
    public ResponseEntity<List<Long>> generateIds(int quantity, String entityName) {
        // A quantity of 0 becomes a request for one id, so the limit check and the list sizing
        // below both see 1.
        if (quantity == 0) {
            quantity = 1;
        }
        log.info("quantity = " + quantity);
        if (quantity > QUANTITY) {
            throw new IllegalArgumentException("quantity 非法!");
        }
        List<Long> ids = new ArrayList<>(quantity);
        long id;
        for (int i = 0; i < quantity; i++) {
            // A blank or null name falls back to a fresh random UUID string as the generator key,
            // and a new one is drawn for every id in the loop.
            if (StringUtils.isBlank(entityName)) {
                id = SnowflakeGenerator.id(UUID.randomUUID().toString());
            } else {
                id = SnowflakeGenerator.id(entityName);
            }
            log.info("id = " + id);
            // The list holds exactly i elements at this point, so add(i, id) appends and keeps the
            // ids in generation order.
            ids.add(i, id);
        }
        return ResponseEntity.ok(ids);
    }

    /**
     * 生成业务单据 id, 如发票票据id，明细、订单等单据 id
     *
     * @param quantity    id 生成数量
     * @param entityNames 实体名称
     * @return id 响应实体类
     * @see SnowflakeGenerator#id(String)
     */
    @Override
    public ResponseEntity<Map<String, List<Long>>> generateIdMap(int quantity, String entityNames) {
        if (quantity == 0) {
            quantity = 1;
        }
        log.info("quantity = " + quantity);
        if (quantity > QUANTITY) {
            throw new IllegalArgumentException("quantity 非法!");
        }
        // Names are split on commas and trimmed, so "order, invoice" with quantity 2 yields keys
        // "order" and "invoice", each mapped to two ids.
        List<String> entityNameList = Splitter.on(",")
                .trimResults()
                .splitToList(entityNames);
        if (entityNameList.isEmpty()) {
            throw new IllegalArgumentException("entity name 不能为空");
        }
        Map<String, List<Long>> idMap = new HashMap<>(entityNameList.size());
        for (String entityName : entityNameList) {
            List<Long> ids = new ArrayList<>(quantity);
            long id;
            for (int i = 0; i < quantity; i++) {
                id = SnowflakeGenerator.id(entityName);
                log.info("id = " + id);
                ids.add(i, id);
            }
            // A name that appears twice overwrites its earlier entry, so the map keeps only the
            // last list built for that name.
            idMap.put(entityName, ids);
        }
        return ResponseEntity.ok(idMap);
    }

    /**
     * 生成 UUID
     *
     * @param quantity uuid 生成数量
     * @return uuid 响应实体类
     * @see UUID#randomUUID()
     */
    @Override
    public ResponseEntity<List<String>> generateUuids(int quantity) {
        if (quantity == 0) {
            quantity = 1;
        }
        log.info("quantity = " + quantity);
        if (quantity > QUANTITY) {
            throw new IllegalArgumentException("quantity 非法!");
        }
        // Each element calls randomUUID independently, so quantity 3 yields three separate
        // strings.
        List<String> uuids = IntStream.range(0, quantity)
                .mapToObj(i -> UUID.randomUUID().toString())
                .collect(Collectors.toList());
        return ResponseEntity.ok(uuids);
    }
}
